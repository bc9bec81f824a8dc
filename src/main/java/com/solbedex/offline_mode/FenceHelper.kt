/*
 * Decides which offline geofence event, if any, one SolbedexFence should fire for the device's
 * latest position. getEventPointPolygon turns a distance into entry, dwell or exit, using the
 * fence's inside and dwelled flags as state that carries over from one call to the next.
 * isCrossedLine instead tests whether the path from the previous to the current location
 * intersects the fence geometry. Logging happens only when mDevMode is true.
 */
package com.solbedex.offline_mode

import android.util.Log

import com.solbedex.classes.SolbedexFence
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.rest.EventData
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader

class FenceHelper(
    val fence: SolbedexFence,
    val mDevMode: Boolean
) {

    /**
     * Created on first use, so only callers of isCrossedLine pay for the reader.
     */
    private val wkt: WKTReader by lazy { WKTReader() }

    fun hasActiveEvents(): Boolean {
        var res = false
        // The loop does not stop at the first active event, so in dev mode every event is logged.
        for (event in fence.events) {
            if (mDevMode) Log.d("Offline mode", "        Event - id(${event.id}) type(${event.type}) active(${event.active})")
            if (event.active) {
                res = true
            }
        }
        return res
    }

    fun printEvents() {
        if (!mDevMode) return
        for (event in fence.events) {
            Log.d("Offline mode", "        Event - id(${event.id}) type(${event.type}) active(${event.active})")
        }
    }

    fun hasExitEvents(fenceDistance: Double): Boolean {
        var res = false
        for (event in fence.events) {
            // For example, distance 80 with radius 100 gives -20, so the device counts as inside.
            val inside = fenceDistance - fence.radius <= 0
            // The result is true if any event of type "exit" exists while the device is within the
            // radius.
            if (event.type == "exit" && inside) {
                res = true
            }
        }
        return res
    }


    fun getEventPointPolygon(distance: Double, accuracy: Float): EventData? {

        // Calc distance between border and point
        val fenceDistance = if (fence.type == "point") distance - fence.radius else distance

        if (mDevMode) Log.d("Offline mode", "Distance to ${fence.name} zone = $fenceDistance")

        // Fire event
        when {
            fenceDistance <= 0 -> {
                if (!fence.inside) {
                    // Entered
                    if (mDevMode) Log.d("Offline mode", "====== Triggered event: Entered ${fence.name} ======")
                    fence.inside = true
                    return fence.getEvent("entry")
                } else {
                    // Dwelled, once per stay: update() sets the flag again only after a new entry and window
                    if (fence.dwelled) {
                        if (mDevMode) Log.d("Offline mode", "====== Triggered event: Dwelled ${fence.name} ======")
                        fence.dwelled = false
                        return fence.getEvent("dwell")
                    }
                }
            }
            // Accuracy delays the exit: at 30 m outside with 50 m accuracy, 30 - 50 < 0, so the
            // fence stays inside.
            fence.inside && fenceDistance - accuracy > 0 -> {
                if (mDevMode) Log.d("Offline mode", "====== Triggered event: Exited ${fence.name} ======")
                fence.inside = false
                return fence.getEvent("exit")
            }
        }
        return null
    }

    /**
     * The distance parameter is only logged; the answer depends solely on the two stored
     * locations.
     */
    fun isCrossedLine(distance: Double): Boolean {
        val curLocation = SolbedexDataManager.getInstance().currentLocation
        val prevLocation = SolbedexDataManager.getInstance().previousLocation

        if (mDevMode) Log.d("Offline mode", "Distance to ${fence.name} zone = $distance")

        var line_path: Geometry? = null
        val location_text =
            "LINESTRING (" + prevLocation.longitude + " " + prevLocation.latitude + ", " + curLocation.longitude + " " + curLocation.latitude + ")"
        try {
            line_path = wkt.read(location_text)
        } catch (e: ParseException) {
            e.printStackTrace()
            val vars = HashMap<String, String>()
            vars["line_path"] = location_text
        }

        // If the string fails to parse, no crossing is reported.
        if (line_path != null) {
            return GeoMath.crossingLines(fence.location, line_path)
        }
        return false
    }
}
