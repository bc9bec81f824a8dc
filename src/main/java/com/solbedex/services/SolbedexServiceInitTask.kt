package com.solbedex.services

import com.solbedex.managers.SolbedexDataManager

import java.util.TimerTask

/**
 * Updating all fences
 */
internal class SolbedexServiceInitTask : TimerTask() {

    /**
     * Does nothing until a fence list has been stored; afterwards it updates every stored fence on
     * each run.
     */
    override fun run() {

        // Getting list of fences
        val fences = SolbedexDataManager.getInstance().fences

        // Updating each fence
        if (fences != null) {
            for (fence in fences) {
                fence.update()
            }
        }
    }
}
