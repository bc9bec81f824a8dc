/*
 * Turns the server's fence-list reply into local fence state, or schedules a retry when there is
 * no reply body. For each entry that has events and either no uuid or the device's stored uuid, it
 * parses the WKT location into a JTS Geometry, builds event objects, builds a plain or beacon
 * fence, and builds a view object. The fences and views then replace what SolbedexDataManager
 * holds, and the views are broadcast. After that, the service's GPS update is set and mFenceUpdate
 * is cleared. A null body or a failed call both pass the service's retry interval to a retry task
 * started in GlobalScope.
 */
package com.solbedex.services

import android.content.Intent
import android.util.Log

import com.solbedex.classes.SolbedexEvent
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceBeacon
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.managers.ExceptionManager
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexSettingsManager
import com.solbedex.rest.LocationResponse
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All state it reads or changes belongs to the shared service: dev-mode flag, tag, context,
 * Retrofit instance, attempt state, the GPS update and mFenceUpdate.
 */
internal class SolbedexServiceGetFencesCallback(private val service: SolbedexService) : Callback<Array<LocationResponse>> {

    override fun onResponse(call: Call<Array<LocationResponse>>, response: Response<Array<LocationResponse>>) {
        // Retrofit gives a null body for unsuccessful HTTP responses, so any non-null body is
        // treated as success, whatever the status code.
        if (response.body() != null) {
            if (service.mDevMode) Log.i(service.TAG, "Getting fences has succeeded!")
            // Attempts are cleared only on this path; both failure paths instead ask the service
            // for a retry interval.
            service.clearAttempts()

            // Storing Results to the Array
            val decodedResponse = response.body()
            val fences = ArrayList<SolbedexFence>()
            val fence_views = ArrayList<SolbedexFenceView>()
            // One reader is reused for every entry in the loop.
            val wkt = WKTReader()

            // Getting UUID
            val uuid = SolbedexSettingsManager.getInstance(service.mCtx).uuid

            if (decodedResponse != null) {
                for (resp in decodedResponse) {
                    // An entry with uuid "A" is skipped when the stored uuid is "B", while an
                    // entry with a null uuid is kept; skipped entries add nothing to either list.
                    if (resp.events.isNotEmpty() && (resp.uuid == null || resp.uuid == uuid)) {
                        if (service.mDevMode) {
                            Log.d(service.TAG, "-- " + resp.name + " --")
                            Log.d(service.TAG, "    Type:            " + resp.type)
                            if (resp.type.equals("beacon")) {
                                Log.d(service.TAG, "    UUID:            " + resp.uuid)
                                Log.d(service.TAG, "    Major:           " + resp.major)
                                Log.d(service.TAG, "    Minor:           " + resp.minor)
                                Log.d(service.TAG, "    Proximity:       " + resp.proximity)
                            } else if (resp.type.equals("point")) {
                                Log.d(service.TAG, "    Radius:          " + resp.radius)
                            }
                            Log.d(service.TAG, "    Inside:          " + resp.inside)
                            Log.d(service.TAG, "    Dwelled seconds: " + resp.dwelledSeconds)
                            Log.d(service.TAG, "    Events:          " + resp.events.size)
                        }


                        // Converting location string from response to JTS Geometry Object
                        var location_shape: Geometry? = null
                        // A null location, or one that fails to parse, leaves location_shape null;
                        // the fence and its view are still built with that null shape.
                        try {
                            if (resp.location != null) {
                                location_shape = wkt.read(resp.location)
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()

                            val vars = HashMap<String, String>()
                            // The raw location text goes with the report so the failing input can
                            // be seen.
                            vars["resp.location"] = resp.location.toString()

                            ExceptionManager.sendException(service.mCtx, service.mRetrofit, e, vars)
                        }

                        // generating event objects for this fence
                        val events = ArrayList<SolbedexEvent>()
                        for (fence_event_item in resp.events) {
                            // The sixth argument is true only for a negative cooldownCurrent, and
                            // the last compares the fence's dwell time with this event's window:
                            // with dwelledSeconds 45, a window of 30 gives true and a window of 60
                            // gives false.
                            val event = SolbedexEvent(
                                fence_event_item.id,
                                fence_event_item.type,
                                fence_event_item.dwellWindow,
                                fence_event_item.cooldownPeriod,
                                fence_event_item.cooldownCurrent,
                                fence_event_item.cooldownCurrent < 0,
                                resp.dwelledSeconds >= fence_event_item.dwellWindow
                            )

                            events.add(event)
                            // This line logs even when dev mode is off, unlike the rest of the
                            // per-fence output.
                            Log.d(
                                service.TAG, "        - id(" + event.id + ") " +
                                        "type(" + event.type + ") " +
                                        "dwell_window(" + event.dwellWindow + ") " +
                                        "cooldown_period(" + event.cooldownPeriod + ") " +
                                        "cooldown_current(" + event.cooldownCurrent + ") " +
                                        "active(" + event.active + ")"
                            )
                        }

                        // Building the fence object
                        if (resp.type != "beacon") {
                            // Any type other than "beacon", not just "point", becomes a plain
                            // fence without the uuid, major, minor and proximity fields.
                            fences.add(SolbedexFence(
                                resp.id,
                                resp.name,
                                resp.type,
                                location_shape,
                                resp.radius,
                                resp.timeZone,
                                events,
                                resp.inside,
                                resp.dwelledSeconds
                            ))
                        } else {
                            fences.add(SolbedexFenceBeacon(
                                resp.id,
                                resp.name,
                                resp.type,
                                location_shape,
                                resp.radius,
                                resp.uuid,
                                resp.major,
                                resp.minor,
                                resp.proximity,
                                resp.timeZone,
                                events,
                                resp.inside,
                                resp.dwelledSeconds
                            ))
                        }

                        // Radius for view
                        val radius: Float = if (resp.type == "beacon") service.BEACON_SCAN_RADIUS.toFloat() else resp.radius

                        // generating view objects for this fence
                        val fence_view = SolbedexFenceView(
                            resp.name,
                            resp.type,
                            radius,
                            service.getLocationPointsForView(location_shape)
                        )
                        // Views are added in the same order as fences, so index i of both lists
                        // describes the same entry.
                        fence_views.add(fence_view)
                    } else {
                        if (service.mDevMode) Log.d(
                            service.TAG,
                            "There is no events for this location"
                        )
                    }
                }
            }

            // Storing fences to the Data Manager
            SolbedexDataManager.getInstance().fences = fences.toTypedArray()
            // Both lists are replaced outright, so a reply with no usable entries empties the
            // stored fences.
            SolbedexDataManager.getInstance().fenceViews = fence_views
            if (service.mDevMode) Log.i(service.TAG, "Getting fences - " + fence_views.toString())

            // Update New Fence List
            val intent = Intent()
            intent.action = "SOLBEDEX_NEW_FENCE_LIST"
            // The extra is the view list only; receivers do not get the full fence objects.
            intent.putParcelableArrayListExtra("fences", fence_views)
            service.mCtx.sendBroadcast(intent)

            // Setting GPS to update
            service.setGPSUpdate(1, 2)
            // This runs after setGPSUpdate.
            service.mFenceUpdate = false
        } else {
            if (service.mDevMode) Log.i(service.TAG, "Getting fences has failed!")

            // Retry to get fences
            val retry_interval = service.getAttemptRetryInverval()
            if (service.mDevMode) Log.d(
                service.TAG,
                "Getting fences after $retry_interval seconds"
            )
            // The Deferred is never awaited, and GlobalScope does not tie the retry to the
            // service's lifetime.
            GlobalScope.async {
                GetFencesRetryOnResponse(service, retry_interval).run()
            }

            // Sending Exception
            ExceptionManager.sendException(service.mCtx, service.mRetrofit, NullPointerException("responce.body is null"), HashMap<String, String>())
        }
    }

    /**
     * On a transport failure no exception report is sent, unlike the null-body path.
     */
    override fun onFailure(call: Call<Array<LocationResponse>>, t: Throwable) {
        if (service.mDevMode) {
            Log.i(service.TAG, "Getting fences has failed!")
        }

        // Retry to get fences
        val retry_interval = service.getAttemptRetryInverval()
        if (service.mDevMode) Log.d(
            service.TAG,
            "Getting fences after $retry_interval seconds"
        )
        GlobalScope.async {
            GetFencesRetryOnFailure(service, retry_interval).run()
        }
    }
}
