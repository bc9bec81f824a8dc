package com.solbedex.services

import kotlinx.coroutines.CoroutineScope

/**
 * Runs fence handling on the service; the scope argument is not used here.
 */
internal class WorkReceiverOnReceive1(private val service: SolbedexService) {
    suspend fun run(scope: CoroutineScope) {
        service.handleFences()
    }
}
