/*
 * Each invocation cancels the service's current update job and stores a new one that waits
 * newTimeoutSeconds before scheduling the GPS update. Invoking it again during the wait restarts
 * the countdown.
 */
package com.solbedex.services

import com.solbedex.managers.job.GpsManagerSchedulerService

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
* Restarts the delayed GPS update job
*/
internal class SolbedexServiceSetGpsUpdateTask(private val service: SolbedexService, private val newTimeoutSeconds: Int) : () -> Unit {

    override fun invoke() {
        // cancel old job
        service.getUpdateJob()?.cancel()
        // recreate job
        service.setUpdateJob(GlobalScope.launch {
            // With a Long literal, 3 seconds becomes 3000L milliseconds.
            delay(newTimeoutSeconds * 1000L)
            GpsManagerSchedulerService.scheduleGpsUpdateTask(service.applicationContext, service.mDevMode)
        })
    }
}
