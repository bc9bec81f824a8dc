package com.solbedex.offline_mode

/**
 * Mutable result of one offline fence check: nearest border distance, collected events and flags.
 */
data class OfflineData(
        var nearestBorder: Double = Double.MAX_VALUE,
        val events: ArrayList<OfflineEvent> = ArrayList(),
        var insideFence: Boolean = false,
        var lineCrossed: Boolean = false,
        var beaconScan: Boolean = false
)
