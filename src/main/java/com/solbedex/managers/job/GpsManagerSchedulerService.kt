package com.solbedex.managers.job

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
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
import java.util.Collections
import java.util.Comparator

/**
 * GpsManagerSchedulerService
 *
 * Job service which requests a few fused location updates, keeps the most accurate one
 * and broadcasts it as the new initial or current location.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("LongLogTag")
class GpsManagerSchedulerService : JobService() {
    /**
     * Job that collects up to NUM_LOCATION_UPDATES fused fixes, or stops after
     * EXPIRATION_TIME_IN_SECONDS, then publishes the fix with the smallest accuracy radius.
     */
    private val tag = "SolbedexGpsManagerSchedulerService"
    val NEW_INIT_LOCATION = "BroadcastInitLocation"
    val NEW_CURRENT_LOCATION = "BroadcastCurrentLocation"

    companion object {
        private val TAG = "SolbedexGpsManagerSchedulerService"
        /**
         * Kept in the companion object, so fixes and the busy flag are shared across service
         * instances and survive until processed or cleared.
         */
        private val mLocationArray = ArrayList<Location>()
        /**
         * Guards against overlapping runs. It is reset only when permission is missing or a
         * location is published. If no fix ever arrives, it stays true and later jobs are ignored.
         */
        private var isUpdating = false

        fun scheduleGpsUpdateTask(context: Context, devMode: Boolean = false) {
            val componentName = ComponentName(context, GpsManagerSchedulerService::class.java)
            // The fixed job id 21 means a new schedule replaces any pending job with the same id.
            // A deadline of 0 asks the scheduler to run it immediately.
            val info = JobInfo.Builder(21, componentName)
                // Set deadline which is the maximum scheduling latency. The job will be run by this
                // deadline even if other requirements (including a delay set through setMinimumLatency)
                // are not met.
                .setOverrideDeadline(0).build()

            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val resultCode = scheduler.schedule(info)
            if (devMode && resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "GPS update job service has been scheduled successfully!")
            }
        }
    }

    /**
     * Interval in seconds between location updates.
     */
    private val UPDATE_INTERVAL_IN_SECONDS = 1
    /**
     * Desired interval in milliseconds for the location updates. Inexact.
     */
    private val UPDATE_INTERVAL_IN_MILLISECONDS = (1000 * UPDATE_INTERVAL_IN_SECONDS).toLong()
    /**
     * The fastest rate for active location updates. Updates will never be more frequent than this value, but they may be less frequent.
     */
    private var FASTEST_INTERVAL_IN_SECONDS = 0
    /**
     * The fastest rate in milliseconds at which your app can handle location updates. Closely related to UPDATE_INTERVAL_IN_MILLISECONDS.
     */
    private val FASTEST_INTERVAL_IN_MILLISECONDS = (1000 * FASTEST_INTERVAL_IN_SECONDS).toLong()
    /**
     * Number of requested updates.
     */
    private val NUM_LOCATION_UPDATES = 4
    /**
     * The time after which the collected locations get processed.
     */
    private val EXPIRATION_TIME_IN_SECONDS = 10
    /**
     * The time in milliseconds after which the collected locations get processed.
     */
    private val EXPIRATION_TIME_IN_MILLISECONDS = (1000 * EXPIRATION_TIME_IN_SECONDS).toLong()
    /**
     * The handler which is used to time-out any location update request.
     */
    private val mExpirationHandler = Handler()
    /**
     * The priority of the update request.
     */
    private var mPriority = 0
    /**
     * Developer mode settings flag.
     */
    private var mDevMode = false
    /**
     * The location client, which enables us to request location updates.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * The location comparator which is used to sort out all incoming locations.
     * First index (0) will contain the location with highest accuracy.
     */
    private val mLocationComparator = Comparator<Location> { o1, o2 ->
        if (o1.accuracy < o2.accuracy) -1 else if (o1.accuracy > o2.accuracy) 1 else 0
    }
    /**
     * The location listener which listens to location updates.
     */
    private val mLocationListener = object : LocationCallback() {
        override fun onLocationResult(location: LocationResult?) {
            if (location != null) {
                // lastLocation is the newest fix in the batch, so only one fix per callback is
                // kept.
                mLocationArray.add(location.lastLocation)

                if (mDevMode) Log.d(tag, "Location array:")
                if (mDevMode) Log.d(tag, mLocationArray.toString())

                val numberOfLocations = mLocationArray.size

                if (mDevMode) Log.d(tag, "Number of locations received: $numberOfLocations. We need at least: $NUM_LOCATION_UPDATES")
                // 4 fixes end collection early. Otherwise the 10 s timeout processes whatever has
                // arrived.
                if (numberOfLocations >= NUM_LOCATION_UPDATES) {
                    processLocations()
                }
            }
        }
    }

    /**
     * Starts the location update and schedules a handler which waits for
     * a pre-defined time. At the time where the handler executes, the collected
     * locations get processed.
     */
    private fun startLocationUpdate() {
        if (mDevMode) Log.i(tag, "Starting location update...")

        val locationRequest = LocationRequest().apply {
            priority = mPriority
            interval = UPDATE_INTERVAL_IN_MILLISECONDS
            fastestInterval = FASTEST_INTERVAL_IN_MILLISECONDS
            numUpdates = NUM_LOCATION_UPDATES
        }

        // Either fine or coarse permission is enough. Without both, the busy flag is cleared so a
        // later job can try again.
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (mDevMode) Log.i(tag, "Failed! Permission not granted")
            isUpdating = false
            return
        }

        // Removes the callback from the old client before replacing it, so the shared listener is
        // not registered twice.
        mFusedLocationClient?.removeLocationUpdates(mLocationListener)

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mFusedLocationClient?.removeLocationUpdates(mLocationListener)
        mFusedLocationClient?.requestLocationUpdates(locationRequest, mLocationListener, null)

        //the task to be performed
        val handlerRunnable = Runnable {
            if (mDevMode) Log.i(tag, "Location update time has expired.")
            processLocations()
        }

        // Any fixes that arrive before the timeout are processed when it fires.
        mExpirationHandler.postDelayed(handlerRunnable, EXPIRATION_TIME_IN_MILLISECONDS)
    }

    /**
     * Stops the current location update request which was running.
     * Any callbacks from the location services/FusedLocationProviderAPI get removed.
     */
    private fun stopLocationUpdate() {
        if (mDevMode) Log.i(tag, "Stopping location update...")
        // Clears the pending timeout so a finished run does not trigger processLocations again.
        mExpirationHandler.removeCallbacksAndMessages(null)
        mFusedLocationClient?.removeLocationUpdates(mLocationListener)
    }

    private fun processLocations() {
        // Stop the current location update request. Doesn't matter if the FusedLocationProviderClient is running or not.
        stopLocationUpdate()

        if (mDevMode) Log.d("mLocationArray:", mLocationArray.toString())

        // With no fixes, a new request starts, so collection repeats every 10 s until a fix
        // arrives.
        if (!mLocationArray.isEmpty()) {
            // Location processing
            if (mDevMode) Log.i(tag, "Processing locations...")

            if (mDevMode) Log.d(tag, "New Location is: " + mLocationArray[0])

            // Sort the List
            Collections.sort(mLocationArray, mLocationComparator)

            // mLocations.get(0) is the one with the highest accuracy!
            val newLocation = mLocationArray[0]

            // Update the location
            updateLocation(newLocation)

            // Reset the mLocation arraylist
            mLocationArray.clear()
        } else {
            if (mDevMode) Log.i(tag, "There are no locations available. Creating new location request...")
            // Request the next location callback from the fused location provider client
            startLocationUpdate()
        }
    }

    /**
     * Stores the (new) location in SolbedexDataManager and broadcasts it.
     * The first location becomes the initial location, later ones the current location.
     */
    private fun updateLocation(location: Location) {
        if (mDevMode) Log.d(tag, "Location has changed. Best accuracy = " + location.accuracy)

        // The first fix ever published becomes the initial location. Every later fix becomes the
        // current one, with the earlier fix kept as the previous location.
        if (SolbedexDataManager.getInstance().initLocation == null) {
            if (mDevMode) Log.i(tag, "Setting new initial location...")
            SolbedexDataManager.getInstance().initLocation = location
            isUpdating = false

            if (applicationContext != null) {
                val intent = Intent()
                intent.action = NEW_INIT_LOCATION
                applicationContext.sendBroadcast(intent)
            } else {
                if (mDevMode) Log.i(tag, "Can't send NEW_INIT_LOCATION intent: Context is null")
            }
        } else {
            val previousLoc = SolbedexDataManager.getInstance().currentLocation ?: SolbedexDataManager.getInstance().initLocation
            // Seconds with their fraction, e.g. fixes 900 ms apart give 0.9 s.
            val timeDiff = (location.time - previousLoc!!.time) / 1000.0
            // Example: 50 m over 10 s gives 5 m/s.
            var speed = (previousLoc.distanceTo(location) / timeDiff).toFloat()
            if (speed.isNaN() || speed.isInfinite() || speed < 0) {
                speed = 0f
            }
            location.speed = speed

            if (mDevMode) Log.i(tag, "Setting new current location...")
            SolbedexDataManager.getInstance().previousLocation = previousLoc
            SolbedexDataManager.getInstance().currentLocation = location
            isUpdating = false

            if (applicationContext != null) {
                val intent = Intent()
                intent.action = NEW_CURRENT_LOCATION
                applicationContext.sendBroadcast(intent)
            } else {
                if (mDevMode) Log.i(tag, "Can't send NEW_CURRENT_LOCATION intent: Context is null")
            }
        }
    }

    /**
     * Returning false means the job is not rescheduled after the system stops it.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        stopLocationUpdate()

        // Return false to drop the job
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        if (!isUpdating) {
            isUpdating = true
            mDevMode = SolbedexSettingsManager.getInstance(applicationContext).devMode

            if (mDevMode) Log.i(tag, "Location update request accepted...")

            //get GPS priority from settings
            when (SolbedexSettingsManager.getInstance(applicationContext).gpsPriority) {
                0 -> {
                    mPriority = LocationRequest.PRIORITY_LOW_POWER
                    if (mDevMode) Log.d(tag, "Set priority to PRIORITY_LOW_POWER")
                }

                1 -> {
                    mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    if (mDevMode) Log.d(tag, "Set priority to PRIORITY_BALANCED_POWER_ACCURACY")
                }

                2 -> {
                    mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    if (mDevMode) Log.d(tag, "Set priority to PRIORITY_HIGH_ACCURACY")
                }

                else -> {
                    mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    if (mDevMode) Log.d(tag, "Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY")
                }
            }

            startLocationUpdate()
            // The job is reported finished at once. Location collection continues on the callbacks
            // and handler, outside the job's lifetime.
            jobFinished(params, false)
        }

        // Returning false tells the scheduler no work is still running for this job.
        return false
    }
}
