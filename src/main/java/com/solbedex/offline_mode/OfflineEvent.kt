package com.solbedex.offline_mode

import com.solbedex.rest.EventData

/**
 * Pairs an event with the id of its fence.
 */
data class OfflineEvent(
        val event: EventData,
        val fenceId: Long
)
