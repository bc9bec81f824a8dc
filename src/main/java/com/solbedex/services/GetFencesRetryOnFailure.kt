package com.solbedex.services

import com.solbedex.managers.SolbedexDataManager
import kotlinx.coroutines.delay

/**
 * Waits retryInterval seconds after a failure, then requests fences again around the stored init
 * location.
 */
internal class GetFencesRetryOnFailure(
    private val service: SolbedexService,
    private val retryInterval: Int
) {
    suspend fun run() {
        // Seconds to milliseconds, for example 30 becomes 30000.
        delay((retryInterval * 1000).toLong())
        val initLocation = SolbedexDataManager.getInstance().initLocation
        // A cleared init location is skipped: the next init fix fetches the fences.
        if (initLocation != null) service.getFences(initLocation, service.GEO_RADIUS)
    }
}
