package com.solbedex.managers.job

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.core.app.ActivityCompat
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexSettingsManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.util.ArrayList
import java.util.Collections

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("LongLogTag")
class GpsManagerSchedulerService : JobService() {

    private val tag = "SolbedexGpsManagerSchedulerService"
    private val initLocationAction = "BroadcastInitLocation"
    private val currentLocationAction = "BroadcastCurrentLocation"

    private val millisPerSecond = 1000
    private val intervalSeconds = 1
    /**
     * 1000 ms between updates with no minimum spacing (fastest interval 0), capped at four updates
     * per request.
     */
    private val interval = (millisPerSecond * intervalSeconds).toLong()
    private val fastestIntervalSeconds = 0
    private val fastestInterval = (millisPerSecond * fastestIntervalSeconds).toLong()
    private val minUpdates = 4
    private val timeoutSeconds = 10
    /**
     * After 10000 ms the best location gathered so far is used even if fewer than four arrived.
     */
    private val locationTimeout = (millisPerSecond * timeoutSeconds).toLong()

    private val handler = Handler()
    private var priority = 0
    private var debugMode = false

    private var fusedClient: FusedLocationProviderClient? = null
    val NEW_INIT_LOCATION = initLocationAction
    val NEW_CURRENT_LOCATION = currentLocationAction

    // Smaller accuracy radius is better, so the most accurate location is sorted first
    private val accuracyComparator = Comparator<Location> { lhs, rhs ->
        if (lhs.accuracy < rhs.accuracy) {
            return@Comparator -1
        }
        if (lhs.accuracy > rhs.accuracy) {
            return@Comparator 1
        }
        0
    }

    private fun startLocationUpdate() {
        if (debugMode) Log.d(tag, "Starting location update...")
        val locationRequest = LocationRequest()
        locationRequest.priority = priority
        locationRequest.interval = interval
        locationRequest.fastestInterval = fastestInterval
        locationRequest.numUpdates = minUpdates
        // Either fine or coarse permission is enough; without both the job is marked inactive so a
        // later start can retry.
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (fusedClient != null) {
                // Any earlier request on the previous client is cancelled before a new client
                // replaces it, so only one callback stream is active.
                fusedClient!!.removeLocationUpdates(locationCallback)
            }
            fusedClient = LocationServices.getFusedLocationProviderClient(this)
            fusedClient?.let {
                it.removeLocationUpdates(locationCallback)
                it.requestLocationUpdates(locationRequest, locationCallback, null)
            }
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (debugMode) Log.d(tag, "Location update time has expired.")
                    processLocations()
                }
            }, locationTimeout)
        } else {
            if (debugMode) Log.d(tag, "Failed! Permission not granted")
            mJobActive = false
        }
    }

    private fun stopLocationUpdate() {
        if (debugMode) Log.d(tag, "Stopping location update...")
        // Clears the pending timeout as well, so processLocations is not called twice for the same
        // batch.
        handler.removeCallbacksAndMessages(null)
        fusedClient?.let { it.removeLocationUpdates(locationCallback) }
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(location: LocationResult?) {
            location?.let {
                locations.add(it.lastLocation)

                if(debugMode) Log.d(tag, "Location array:")
                if(debugMode) Log.d(tag, locations.toString())

                val number = locations.size
                if(debugMode) Log.d(tag, "Number of locations received: $number. We need at least: $minUpdates")
                // Reaching four readings ends the batch early without waiting for the timeout.
                if (number >= minUpdates) {
                    if (debugMode) Log.d(tag, "processLocations")
                    processLocations()
                }
            }
        }
    }

    private fun processLocations() {
        stopLocationUpdate()
        if (debugMode) Log.d("mLocationArray:", locations.toString())
        if (locations.size > 0) {
            if (debugMode) Log.d(tag, "Processing locations...")
            // The list is shared through the companion object, so it outlives a single service
            // instance and is cleared after each use.
            Collections.sort(locations, accuracyComparator)
            val location = locations[0]
            updateLocation(location)
            locations.clear()
        } else {
            if (debugMode) Log.d(tag, "There are no locations available. Creating new location request...")
            // With no readings at all the request is restarted, which arms a fresh 10 s timeout.
            startLocationUpdate()
        }
    }

    private fun updateLocation(currentLocation: Location) {
    if (debugMode) Log.d(tag, "Location changed. Best accuracy = " + currentLocation.accuracy)
    // The first fix ever becomes the initial location and no speed is computed for it.
    if (SolbedexDataManager.getInstance().initLocation == null) {
        if (debugMode) Log.d(tag, "Set new initial location")
        SolbedexDataManager.getInstance().initLocation = currentLocation
        mJobActive = false
        if (applicationContext != null) {
            val mIntent = Intent()
            mIntent.action = NEW_INIT_LOCATION
            applicationContext.sendBroadcast(mIntent)
        } else {
            if (debugMode) Log.d(tag, "Can't send NEW_INIT_LOCATION intent: Context is null")
        }
    } else {
        // Speed is measured from the last current location, or from the initial one before any
        // current location exists.
        var previousLocation: Location = SolbedexDataManager.getInstance().currentLocation ?: SolbedexDataManager.getInstance().initLocation!!
        // The time difference is integer-divided to whole seconds first; e.g. 50 m over 4500 ms
        // gives 50 / 4 = 12.5 m/s, and under 1000 ms it divides by 0.
        var speed = (previousLocation.distanceTo(currentLocation) / ((currentLocation.time - previousLocation.time) / 1000).toDouble()).toFloat()
        // Zero elapsed seconds yields infinity or NaN, and clock skew a negative value; all of
        // these are stored as speed 0.
        if (speed.isNaN() || speed.isInfinite() || speed < 0.0) speed = 0.0f
        currentLocation.speed = speed
        if (debugMode) Log.d(tag, "Set new current location")
        SolbedexDataManager.getInstance().previousLocation = previousLocation
        SolbedexDataManager.getInstance().currentLocation = currentLocation
        mJobActive = false
        if (applicationContext != null) {
            val mIntent = Intent()
            mIntent.action = NEW_CURRENT_LOCATION
            applicationContext.sendBroadcast(mIntent)
        } else {
            if (debugMode) Log.d(tag, "Can't send NEW_CURRENT_LOCATION intent: Context is null")
        }
    }
    }

    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        stopLocationUpdate()
        return false
    }

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        // mJobActive is static, so a second start while a request is running does nothing until a
        // location is stored or permission fails.
        if (!mJobActive) {
            mJobActive = true
            debugMode = (SolbedexSettingsManager.getInstance(applicationContext).isDebugMode)
            if (debugMode) Log.d(tag, "Location update request accepted...")
            when (SolbedexSettingsManager.getInstance(applicationContext).locationPriority) {
                0 ->  {
                    priority = LocationRequest.PRIORITY_LOW_POWER
                    if (debugMode) Log.d(tag, "Set priority to PRIORITY_LOW_POWER")
                }

                1 -> {
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    if (debugMode) Log.d(tag, "Set priority to PRIORITY_BALANCED_POWER_ACCURACY")
                }

                2 -> {
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    if (debugMode) Log.d(tag, "Set priority to PRIORITY_HIGH_ACCURACY")
                }

                else -> {
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    if (debugMode) Log.d(tag, "Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY")
                }
            }
            startLocationUpdate()
            // The job is reported finished at once; the location request continues on the handler
            // and the fused client independently.
            jobFinished(jobParameters, false)
        }
        return false
    }

    companion object {
        private val locations = ArrayList<Location>() //array for storing locations
        private var mJobActive = false
    }
}
