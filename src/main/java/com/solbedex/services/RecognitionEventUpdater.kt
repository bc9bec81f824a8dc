package com.solbedex.services

/**
 * Remembers the GPS update that a switch to moving asked for, until a recognition-driven update
 * is scheduled or the state is cleared, and when the next such update is due.
 */
class RecognitionEventUpdater {
    private var updatePending = false
    private var nextUpdateTime = 0L

    /**
     * True before any push, after setScheduledTime and after clear.
     */
    fun isEventsFinished(): Boolean = !updatePending

    fun pushUpdateEvent() {
        updatePending = true
    }

    /**
     * nextUpdateTime is 0 at the start and after clear, so this is true then.
     */
    fun isEventWaitingUpdateTime(): Boolean = System.currentTimeMillis() >= nextUpdateTime

    fun setScheduledTime(intervalSeconds: Int) {
        updatePending = false
        // The product is computed as a Long, so large intervals do not overflow. Example: 60 gives
        // now plus 60000 ms.
        nextUpdateTime = System.currentTimeMillis() + intervalSeconds * 1000L
    }

    fun clear() {
        updatePending = false
        nextUpdateTime = 0L
    }
}
