/*
 * Turns a position and a list of fences into offline entry, dwell and exit events, plus flags for
 * being inside a fence, crossing a line and being near a beacon. getCurrentEvents handles each
 * fence by type, tracks the smallest border distance in the returned OfflineData, and keeps the
 * occupied point or polygon fence id in OfflineModeStorage between calls. notifyNearest then
 * publishes that result to the data manager and as a broadcast, so it is called with the output of
 * getCurrentEvents.
 */
package com.solbedex.offline_mode

import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import com.solbedex.classes.SolbedexBeacon
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceBeacon
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexSettingsManager
import com.vividsolutions.jts.geom.Geometry
import kotlin.math.roundToInt

class OfflineModeManager(val context: Context) {
    /**
     * Each lazy value is read once, on first access, and that reference is kept for the life of
     * this instance.
     */
    private val mDevMode by lazy { SolbedexSettingsManager.getInstance(context).devMode }
    val curLocation: Location by lazy { SolbedexDataManager.getInstance().currentLocation }
    val prevLocation: Location by lazy { SolbedexDataManager.getInstance().previousLocation }
    val beacons: ArrayList<SolbedexBeacon> by lazy { SolbedexDataManager.getInstance().beacons }

    fun getCurrentEvents(location_point: Geometry, fences: Array<SolbedexFence>): OfflineData {
        val res = OfflineData()
        val storage = OfflineModeStorage(context)

        for (fence in fences) {
            val fenceHelper = FenceHelper(fence, mDevMode)

            var activity_recognition_use = false

            var distance: Double
            if (mDevMode) Log.d(TAG, "Fence - $fence")
            if (mDevMode) Log.d(TAG, "    States:")
            if (mDevMode) Log.d(TAG, "        Entered - " + fence.inside)

            distance = GeoMath.calculateDistance(fence.location, location_point)
            if (mDevMode) Log.d(TAG, "        Distance - $distance")

            fenceHelper.printEvents()

            // Skipped fences never reach the nearest-border update at the end of the loop.
            if (!fenceHelper.hasActiveEvents()) {
                Log.d(TAG,"There are no active events for this fence! Skipping it...")
                continue
            }

            if (fence.type == "point" || fence.type == "polygon") {
                // Inside state comes from the stored id rather than the fence object, so only one
                // point or polygon fence can count as inside at a time.
                fence.inside = (fence.id == storage.currentFence)

                val oEvent = fenceHelper.getEventPointPolygon(distance, curLocation.accuracy)
                // The helper gives each entry, dwell and exit once, so every event it returns is
                // added. The stored id follows the inside state: set on entry, cleared on exit.
                if (oEvent != null) res.events.add(OfflineEvent(oEvent, fence.id))
                if (fence.inside) storage.currentFence = fence.id
                else if (storage.currentFence == fence.id) storage.currentFence = 0
                // A point fence is measured to its centre, so its border lies one radius nearer.
                if (fence.type == "point") distance -= fence.radius
                // A negative distance means the point lies within the fence border; the nearest
                // border counts from either side.
                if (distance < 0) {
                    res.insideFence = true
                    distance = -distance
                }
            }
            else if (fence.type == "line") {
                // Each line fence overwrites the flag, so the last line fence in the array decides
                // it.
                res.lineCrossed = fenceHelper.isCrossedLine(distance)
            }
            else {
                // any other fence type is treated as a beacon fence
                val beacon_fence = fence as SolbedexFenceBeacon

                var found_beacon: SolbedexBeacon? = null
                if (mDevMode) Log.d(TAG, "        Proximity: " + beacon_fence.proximity)

                // The scan flag depends only on distance, even when no matching beacon has been
                // seen.
                if (distance < BEACON_SCAN_RADIUS) { //we are in scaning area
                    res.beaconScan = true
                }

                //try to find beacon in data manager
                if (beacons != null) {
                    // The first beacon whose major and minor both match is used.
                    for (beacon in beacons) {
                        if (beacon_fence.major == beacon.major &&
                                beacon_fence.minor == beacon.minor) {
                            found_beacon = beacon
                            break
                        }
                    }
                }

                var insideNow = false

                if (found_beacon != null) { //get proximity from data manager
                    if (GeoMath.proximityLessOrEquals(found_beacon.proximity, beacon_fence.proximity)) {
                        if (distance < BEACON_SCAN_RADIUS) {
                            insideNow = true
                        }
                    }
                }
                // Entry is added only on the change from outside to inside, and exit only on the
                // change back, so a steady state adds no events.
                if (insideNow) {
                    if (!beacon_fence.inside){
                        beacon_fence.inside = true
                        res.events.add(OfflineEvent(fence.getEvent("entry"), beacon_fence.id))

                        if (mDevMode) Log.d(TAG, "====== Triggered event: Entered " + fence.name +
                                "(" + beacon_fence.proximity + ") " + "======")
                    }
                    // Dwell is added once per stay: update() sets the flag again only after a new
                    // entry and dwell window.
                    if (beacon_fence.dwelled){
                        beacon_fence.dwelled = false
                        res.events.add(OfflineEvent(fence.getEvent("dwell"), beacon_fence.id))

                        if (mDevMode) Log.d(TAG, "====== Triggered event: Dwelled " + fence.name +
                                "(" + beacon_fence.proximity + ") " + "======")
                    }
                    // Unlike point fences, the beacon distance is not reduced here, so the nearest
                    // border stays measured to the fence location.
                    res.insideFence = true
                }
                else if (beacon_fence.inside) {
                    beacon_fence.inside = false
                    res.events.add(OfflineEvent(fence.getEvent("exit"), beacon_fence.id))

                    if (mDevMode) Log.d(TAG, "====== Triggered event: Exited " + fence.name +
                            "(" + beacon_fence.proximity + ") " + "======")
                }
            }

            // Example: a point fence 30 from its centre with radius 35 gives -5, then 5, so it
            // beats a polygon border at 40.
            if (distance < res.nearestBorder) {
                res.nearestBorder = distance
            }
        }
        return res
    }

    fun notifyNearest(resOffline: OfflineData) {
        val distance: String
        val border = resOffline.nearestBorder
        // Values at or above half of Double.MAX_VALUE are shown as "N/A"; otherwise 12.6 becomes
        // "13".
        if (border < Double.MAX_VALUE / 2) {
            distance = border.roundToInt().toString()
        }
        else
            distance = "N/A"

        // The data manager is updated before the broadcast, so receivers that read it see the new
        // values.
        SolbedexDataManager.getInstance().minDistance = distance
        SolbedexDataManager.getInstance().inside = resOffline.insideFence

        val new_intent: Intent = Intent()
        new_intent.action = "SOLBEDEX_NEW_DISTANCE"
        new_intent.putExtra("distance", distance)
        new_intent.putExtra("inside", resOffline.insideFence)
        context.sendBroadcast(new_intent)
    }

    companion object {
        /**
         * Compared against the distance from GeoMath.calculateDistance, in the same units.
         */
        const val BEACON_SCAN_RADIUS = 150
        const val TAG = "Offline mode"
    }
}
