package com.solbedex.services

import kotlinx.coroutines.CoroutineScope

/**
 * Same as WorkReceiverOnReceive1: delegates to fence handling and ignores the scope.
 */
internal class WorkReceiverOnReceive2(private val service: SolbedexService) {
    suspend fun run(scope: CoroutineScope) {
        service.handleFences()
    }
}
