/*
 * Keeps the id of the occupied fence in shared preferences, reading 0 when none is stored.
 */
package com.solbedex.offline_mode

import android.content.Context

class OfflineModeStorage(context: Context) : AppStorage(context) {
    var currentFence: Long
        get() = sharedPref.getLong(CURRENT_FENCE, 0)
        set(id) {
            // apply() updates the in-memory value at once and writes to disk in the background.
            sharedPref.edit()
                    .putLong(CURRENT_FENCE, id)
                    .apply()
        }

    companion object {
        const val CURRENT_FENCE = "current_fence"
    }
}
