/*
 * Runs a geofencing loop inside a WorkManager worker: doWork hands control to a detached
 * coroutine, and the class then reacts to location, beacon and fence-refresh broadcasts that
 * WorkReceiver dispatches. A usable fix goes through handleFences. It measures the fix against the
 * fence list held by SolbedexDataManager using JTS geometries, decides entry, exit, dwell and
 * crossing, and on a triggered event posts an observation. The events in the server's reply update
 * each fence's inside and dwell flags through confirmEvent. The next GPS update is then scheduled
 * by setGPSUpdate with an interval that calculateIntervalAndAccuracy derives from the nearest
 * border distance and a rolling average speed, and that method also picks the GPS priority. Server
 * calls go through the lateinit mRetrofit, and fields such as mMinDist, mLocationUpdated, the
 * beacon scanning flags and the accuracy backoff counters carry state between these calls, so the
 * order of calls matters.
 */
package com.solbedex.services

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.PowerManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.await

import com.solbedex.SolbeDex
import com.solbedex.classes.SolbedexBeacon
import com.solbedex.classes.SolbedexDistanceOp
import com.solbedex.classes.SolbedexError
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceBeacon
import com.solbedex.classes.SolbedexGeometryItem
import com.solbedex.managers.ActivityRecognitionManager
import com.solbedex.managers.ExceptionManager
import com.solbedex.managers.SolbedexBeaconManager
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexGPSManager
import com.solbedex.managers.SolbedexSettingsManager
import com.solbedex.offline_mode.OfflineData
import com.solbedex.offline_mode.OfflineModeManager
import com.solbedex.rest.BeaconData
import com.solbedex.rest.GPSData
import com.solbedex.rest.GetInstallIDRequest
import com.solbedex.rest.GetInstallIDResponse
import com.solbedex.rest.IServerRequests
import com.solbedex.rest.ObservationRequest
import com.solbedex.rest.UpdateInstanceIDRequest
import com.solbedex.utils.UtilFunctions
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.CoordinateArrays
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * The worker also implements the activity state listener, so the same instance that schedules GPS
 * updates receives idle and moving events from ActivityRecognitionManager once handleFences
 * registers it.
 */
class SolbedexService(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams),
    ActivityRecognitionManager.ActiviryStateListener {

    // The backend's base URL; the system property "solbedex.url" points it elsewhere, e.g. at a local stand-in.
    val URL: String = System.getProperty("solbedex.url", "https://api.geofence-backend.example")
    val TAG = "SolbedexService"


    /**
     * Starts as moving, so isActivityMoving reports true until the first idle event or until
     * handleFences stops recognition and calls setIdleState; the no-fence branch of handleFences
     * and the send path both read it.
     */
    private var activityState = ActivityRecognitionManager.ActivityState.STATE_MOVING
    /**
     * Used here only through isEventsFinished, pushUpdateEvent, isEventWaitingUpdateTime,
     * setScheduledTime and clear, which gate whether a recognition event may schedule another GPS
     * update.
     */
    private var recognitionUpdateEvent = RecognitionEventUpdater()
    /**
     * Radius passed to getFences when a new init location arrives, so the server returns every
     * fence within 10 km of that point.
     */
    val GEO_RADIUS = 10000 // in meters, top level locations request radius
    /**
     * When the current fix is more than 2000 m from the init location,
     * calculateIntervalAndAccuracy clears the init location and forces MIN_INTERVAL, so the next
     * fix can fetch a fresh fence set.
     */
    private val OUT_ZONE_RADIUS = 2000 // in meters, should request location fences
    /**
     * Indexed by getAttemptRetryInverval through mAttempt: the first retry waits 30 s, the second
     * 180 s, and every later one 1800 s; handleFences also uses the last entry directly as its
     * long idle delay.
     */
    private val RETRY_INTERVALS = intArrayOf(30, 180, 1800) // in seconds, interval after which a new attempt will be made to send information to the server
    /**
     * Lower clamp, in seconds, for the interval calculateIntervalAndAccuracy produces; any
     * computed value below it, including zero from an expiring dwell, becomes 5.
     */
    private val MIN_INTERVAL = 5 // in seconds
    /**
     * Upper clamp for the computed interval, so even with no known fence distance the next GPS
     * update comes within 10 minutes.
     */
    private val MAX_INTERVAL =  600 // in seconds
    /**
     * A beacon fence whose geometry lies closer than this starts beacon scanning, and a seen
     * beacon only counts as entered within this distance.
     */
    val BEACON_SCAN_RADIUS = 150 // in meters, starts beacon scanning
    /**
     * Seed for mAverageSpeed; a high start keeps the first intervals short, e.g. 1000 m with a
     * first speed of 0 gives an average of 14.0001 m/s and an interval of 36 s.
     */
    private val INITIAL_SPEED = 28f // in meters per second
    /**
     * Floor for mAverageSpeed so the distance/speed division stays finite; at 0.5 m/s a border
     * 1000 m away gives 1000 s, which MAX_INTERVAL caps at 600.
     */
    private val MIN_SPEED = 0.5f // in meters per second
    /**
     * Added to every average update, so repeated zero speeds push the average towards this small
     * positive value rather than exactly zero before the MIN_SPEED floor applies.
     */
    private val SPEED_EPSILON = 0.0001f // in meters per second
    /**
     * Equatorial Earth radius used as R in the haversine of calculateDistance.
     */
    private val EARTH_RADIUS = 6378137.0 // in meters
    /**
     * If the nearest fence border is closer than this, calculateIntervalAndAccuracy asks for high
     * GPS priority (2).
     */
    private val NEAR_BORDER_DISTANCE = 50 // in meters
    /**
     * Near a border, a fix worse than this after high priority was already tried sends the
     * priority back to 1.
     */
    private val GPS_ACCURACY_OUTDOOR = 30 // in meters
    /**
     * Fixes with an accuracy of 200 m or worse are not handled; WorkReceiver backs off and waits
     * for another fix instead.
     */
    private val MIN_ACCURACY = 200


    /**
     * Gate for calculateIntervalAndAccuracy: set true on every new current-location broadcast and
     * cleared by the first calculation, so one fix updates the average speed and the interval at
     * most once even when several paths ask for it.
     */
    private var mLocationUpdated = true
    /**
     * Tracks whether the beacon manager service was started, which makes startBeaconUpdate and
     * cancelBeaconUpdate no-ops when called repeatedly in the same state.
     */
    private var mBeaconScanning = false
    /**
     * Set false when scanning starts and true again on the first beacon broadcast or on cancel;
     * handleFences sends an observation only while it is true, so after scanning starts the report
     * waits for the first beacon result.
     */
    private var mBeaconFirstScan = true

    /**
     * Loaded from settings in init; gates nearly all logging and the debug-only REPORT_SENT and
     * NEW_INTERVAL broadcasts.
     */
    var mDevMode = false
    /**
     * When true, handleFences evaluates fences through OfflineModeManager and never contacts the
     * server.
     */
    private var mOfflineMode = false
    /**
     * Set when calculateIntervalAndAccuracy requests high priority near a border; while it stays
     * set, a fix worse than GPS_ACCURACY_OUTDOOR drops the priority back to 1.
     */
    private var mHighAccuracyTried = false
    /**
     * Nearest border distance in metres from the last handleFences run; Double.MAX_VALUE means no
     * fence was measured, and any value at or above half of it is shown as "N/A" and yields the
     * longest interval.
     */
    private var mMinDist = 0.0
    /**
     * Rolling average speed in m/s; each update halves the sum of the old average and the new
     * speed.
     */
    private var mAverageSpeed = INITIAL_SPEED
    /**
     * Set when the segment between the previous and current fixes intersects a line fence; the
     * observation then reports the previous fix first and the current fix in a second request.
     */
    private var mLineCrossed = false
    /**
     * Set true by updateFences.
     */
    var mFenceUpdate = false
    /**
     * Last interval in seconds chosen by calculateIntervalAndAccuracy, reused when a broadcast
     * arrives without a usable location.
     */
    private var mInterval = MIN_INTERVAL
    /**
     * Index into RETRY_INTERVALS, shared by the install and fence retries; it grows to at most 3
     * and only clearAttempts resets it.
     */
    private var mAttempt = 0
    /**
     * Resolved from applicationContext on first use.
     */
    val mCtx: Context by lazy { applicationContext }
    /**
     * Only created by init below API 21; the alarm path of setGPSUpdate fires it to the
     * SolbedexGPSManager broadcast receiver.
     */
    private var mGPSUpdateIntent: PendingIntent? = null

    /**
     * Created by init, which runs SolbedexServiceInitTask on it every second after a one-second
     * delay.
     */
    var mDwellTimer: Timer? = null
    private var mDwellTask: TimerTask? = null
    /**
     * Assigned in onStart; until then the ?. calls in setGPSUpdate and cancelGPSUpdate skip the
     * alarm.
     */
    private var mAlarmManager: AlarmManager? = null
    /**
     * lateinit: getInstallID, updateInstanceId, getFences, sendObservation and the exception
     * reports all throw UninitializedPropertyAccessException if they run before it is assigned.
     */
    lateinit var mRetrofit: Retrofit



    /**
     * Cleared by onStopped after it unregisters workBroadcastReceiver.
     */
    var isRegisterReceiver = false

    /**
     * Broadcast actions: NEW_DISTANCE, NEW_INTERVAL, REPORT_SENT and BEACON_SCAN are sent by this
     * class, while UPDATE_FENCES and NEW_INSTANCE_ID hold the same strings WorkReceiver matches as
     * literals.
     */
    companion object {
        const val NEW_DISTANCE = "SOLBEDEX_NEW_DISTANCE"
        const val NEW_INTERVAL = "SOLBEDEX_NEW_INTERVAL"
        const val NEW_FENCE_LIST = "SOLBEDEX_NEW_FENCE_LIST"
        const val REPORT_SENT = "SOLBEDEX_REPORT_SENT"
        const val BEACON_SCAN = "SOLBEDEX_BEACON_SCAN"
        const val NEW_INSTANCE_ID = "SOLBEDEX_NEW_INSTANCE_ID"
        const val UPDATE_FENCES = "SOLBEDEX_UPDATE_FENCES"
    }

    /**
     * Backoff delay in seconds for fixes that fail MIN_ACCURACY; it grows by
     * accuracyBadIntervalStep up to accuracyBadIntervalMax and returns to 0 on the next good fix.
     */
    private var accuracyBadInterval = 0
    private val accuracyBadIntervalStep = 10
    private val accuracyBadIntervalMax = 200
    /**
     * Consecutive bad fixes; once it exceeds changeToHightAccuracyCount, changeAccuracy switches
     * the GPS priority to 2.
     */
    private var accuracyBadCounter = 0
    private val changeToHightAccuracyCount = 3
    /**
     * lockWorker waits this many one-minute delays, 60 minutes in total.
     */
    private val workerTime = 60// this variable set time work worker in minutes
    /**
     * Set by checkRecognitionStatus; while false, recognition events are ignored and handleFences
     * neither starts nor stops activity recognition.
     */
    private var isCanUseActivityRecognitions = false
    /**
     * Unregistered in onStopped when non-null.
     */
    var workBroadcastReceiver : BroadcastReceiver ? = null
    /**
     * The job lockWorker returns is expected here; onStopped cancels it.
     */
    var lockWorkerJob : Job ? = null
    /**
     * The job behind the pending GPS update; cancelGPSUpdate cancels it, so scheduling a new
     * update drops the previous one.
     */
    private var updateJob : Job ? = null
    /**
     * Reset at the start of each handleFences run and set when a fence has an exit event and the
     * fix lies within that fence's radius; finishHandling reads it.
     */
    private var hasExitEvent = false
    /**
     * Grows by trigerEventStep up to trigerEventMaxTime each time finishHandling takes its normal
     * path, e.g. 0, 20, 40, 60, 60, and returns to 0 on the activity recognition path.
     */
    private var trigerEventTime = 0
    private var trigerEventStep = 20
    private val trigerEventMaxTime= 60

    /**
     * Ignored unless the ACTIVITY_RECOGNITION permission was seen as granted. Idle only records
     * the state. Moving records it and, if recognitionUpdateEvent reports its earlier events
     * finished, pushes a new one and requests a GPS update in one second, which gives handleFences
     * a fresh fix.
     */
    override fun onActivityStateChanged(state: ActivityRecognitionManager.ActivityState) {
        if (isCanUseActivityRecognitions) {
            when (state) {
                ActivityRecognitionManager.ActivityState.STATE_IDLE -> {
                    if (mDevMode) {
                        Log.i(TAG, "ActivityRecognitionManager event: Device is Idle")
                    }
                    setIdleState()
                }
                ActivityRecognitionManager.ActivityState.STATE_MOVING -> {
                    setMovingState()
                    if (mDevMode) {
                        Log.i(TAG, "ActivityRecognitionManager event: Device is Moving")
                    }
                    if (recognitionUpdateEvent.isEventsFinished()) {
                        recognitionUpdateEvent.pushUpdateEvent()
                        setGPSUpdate(1, 6)
                    }

                }
                else -> {
                }
            }
        }
    }

    /**
     * handleFences reads this to decide between waiting for recognition events and scheduling a
     * GPS update.
     */
    private fun isActivityMoving(): Boolean {
        return activityState == ActivityRecognitionManager.ActivityState.STATE_MOVING
    }

    private fun setIdleState() {
        activityState =  ActivityRecognitionManager.ActivityState.STATE_IDLE
    }

    private fun setMovingState() {
        activityState =  ActivityRecognitionManager.ActivityState.STATE_MOVING
    }

    /**
     * Each bad fix raises the counter and re-evaluates the priority immediately, so the fourth
     * consecutive bad fix is the first to switch to priority 2.
     */
    private fun increaseAccuracyBadCounter() {
        accuracyBadCounter++
        changeAccuracy()
    }

    /**
     * Resetting also applies priority 1 at once, even if the previous fix had switched to 2.
     */
    private fun resetAccuracyBadCounter() {
        accuracyBadCounter = 0
        changeAccuracy()
    }

    /**
     * Counts 1 to 3 keep priority 1 and any count above 3 selects priority 2, the value init uses
     * as its high priority.
     */
    private fun changeAccuracy() {
        if (accuracyBadCounter > changeToHightAccuracyCount) {
            SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(2)
        } else {
            SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(1)
        }
    }

    /**
     * Adds a step only if the result stays within the maximum: from 0 the calls return 10, 20, and
     * so on up to 200, after which every call returns 200.
     */
    private fun calculateBadAccuracyUpdateTime(): Int {
        if (accuracyBadInterval + accuracyBadIntervalStep <= accuracyBadIntervalMax) {
            accuracyBadInterval += accuracyBadIntervalStep
        }
        return accuracyBadInterval
    }

    /**
     * Called on a good fix so the next bad fix starts its backoff from zero.
     */
    private fun resetBadAccuracyInterval() {
        accuracyBadInterval = 0
    }

      /**
       * Reads the runtime permission state each call; recognition stays disabled unless
       * ACTIVITY_RECOGNITION is granted, and dev mode logs a warning when it is not.
       */
      fun checkRecognitionStatus() {
        if ((ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED)) {
            isCanUseActivityRecognitions = true
        } else {
            if (mDevMode) {
                Log.i(TAG, "WARNING! ACTIVITY_RECOGNITION permission not granted")
            }
            isCanUseActivityRecognitions = false
        }
    }

    /**
     * Cancels the pending GPS job and the lock job and unregisters the receiver when one was set,
     * before handing over to Worker.onStopped.
     */
    override fun onStopped() {
        updateJob?.cancel()
        lockWorkerJob?.cancel()
        workBroadcastReceiver?.let { applicationContext.unregisterReceiver(it) ; isRegisterReceiver = false}
        super.onStopped()
    }

    override fun doWork(): Result {
        // The work returns success at once. The SDK's run continues in a detached coroutine that
        // is not tied to this worker's lifetime.
        GlobalScope.launch {   DoWorkAction(this@SolbedexService).run()  }
        return Result.success()
    }

    /**
     * Awaits the unique-work query and logs whether exactly one entry exists and whether it is in
     * BLOCKED, ENQUEUED or RUNNING; zero or several entries log "notFound", and nothing else
     * changes.
     */
    suspend fun check(workName: String) {
        Log.i(TAG, "$workName.check");
        val workManager = WorkManager.getInstance(mCtx)
        val workInfos = workManager.getWorkInfosForUniqueWork(workName).await()
        if (workInfos.size == 1) {
            val workInfo = workInfos[0]
            Log.i(TAG, "workInfo.state=" + workInfo.state + ", id=" + workInfo.id)
            if (workInfo.state == WorkInfo.State.BLOCKED
                || workInfo.state == WorkInfo.State.ENQUEUED
                || workInfo.state == WorkInfo.State.RUNNING) {
                Log.i(TAG, "isAlive")
            } else {
                Log.i(TAG, "isDead")
            }
        } else {
            Log.i(TAG, "notFound")
        }
    }

    /**
     * Loads dev and offline modes, builds a SolbeDex instance with the stored app key if none
     * exists, sets GPS priority 2 and creates the data manager singleton. Below API 21 it prepares
     * the alarm intent for SolbedexGPSManager and sends that intent once globally and once
     * locally. It ends by starting the one-second timer for SolbedexServiceInitTask.
     */
    fun init() {
        mDevMode = SolbedexSettingsManager.getInstance(mCtx).getDevMode()
        mOfflineMode = SolbedexSettingsManager.getInstance(mCtx).getOfflineMode()

        // If SolbeDex hasn't been initialized, then we'll start a new instance
        if (!SolbeDex.isCreated()) {
            if (mDevMode) {
                Log.i(TAG, "SolbeDex instance is not running. Creating now...")
            }
            // Start a SolbeDex instance using normal android context
            val appKey = SolbedexSettingsManager.getInstance(mCtx).getAppKey()
            SolbeDex.Builder(applicationContext, appKey, null).build()
        }
        if (mDevMode) {
            Log.i(TAG, "Creating Job service...")
        }

        if (mDevMode) {
            Log.i(TAG, "Dev Mode is ON.")
        }
        if (mDevMode && mOfflineMode) {
            Log.i(TAG, "Offline Mode is ON.")
        }

        // Start with high GPS priority
        SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(2)

        // Instantiate the data manager singleton
        SolbedexDataManager.getInstance()



        // Initialise the GPS update intent (pre Lollipop)
        if (Build.VERSION.SDK_INT < 21) {
            val intent = Intent(mCtx, SolbedexGPSManager::class.java)
            // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code and intent,
            // so repeated init calls reuse it and cancelGPSUpdate can cancel it.
            mGPSUpdateIntent = PendingIntent.getBroadcast(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            mCtx.sendBroadcast(intent)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        }

        mDwellTask = SolbedexServiceInitTask()

        mDwellTimer = Timer()

        // task, delay, period
        mDwellTimer?.schedule(mDwellTask, 1000, 1000)
    }

    /**
     * Must run before the alarm path of setGPSUpdate can fire, since it assigns mAlarmManager. GPS
     * and Bluetooth LE checks only log; below API 18 a BLE_ERROR goes to the service callback if
     * one is set. installDevice then registers or refreshes fences, and onStarted is reported
     * last.
     */
    fun onStart() {
        mAlarmManager =  mCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (mDevMode) {
            Log.i(TAG, "Android SDK Version: " + Build.VERSION.SDK_INT)
        }

        if (!UtilFunctions.checkGPSAvailability(mCtx)) {
            if (mDevMode) {
                Log.i(TAG, "GPS is not enabled!")
            }
        }
        if (Build.VERSION.SDK_INT >= 18) {// if android version >= 4.3 (API 18)
            if (!UtilFunctions.checkBlueToothLEAvailability(mCtx)) {
                if (mDevMode) {
                    Log.i(TAG, "Bluetooth is not enabled!")
                }
            }
        } else {
            if (mDevMode) {
                Log.i(TAG, "Your phone is not compatible with Bluetooth LE")
            }
            if (SolbedexSettingsManager.getInstance(mCtx).getServiceCallback() != null) {
                SolbedexSettingsManager.getInstance(mCtx).getServiceCallback().onError(
                    SolbedexError(
                        SolbedexError.SolbedexErrorCode.BLE_ERROR,"BLE is not supported"))
            }
        }
        installDevice()
        if (SolbedexSettingsManager.getInstance(mCtx).getServiceCallback() != null) {
            SolbedexSettingsManager.getInstance(mCtx).getServiceCallback().onStarted()
        }
    }

    /**
     * With an empty app key nothing happens. A negative install ID means the device is not
     * registered yet, so it requests one; otherwise the fence refresh starts right away through
     * updateFences.
     */
    private fun installDevice() {
        val appKey = SolbedexSettingsManager.getInstance(mCtx).getAppKey()
        val instanceId = SolbedexSettingsManager.getInstance(mCtx).getInstanceId()
        if (appKey.isEmpty()) {
            if (mDevMode) {
                Log.i(TAG, "You haven't set your application key...")
            }
        } else {
            if (SolbedexSettingsManager.getInstance(mCtx).getInstallID() < 0) {
                if (mDevMode) {
                    Log.i(TAG, "Install ID is not set")
                }
                getInstallID(appKey, instanceId)
            } else {
                if (mDevMode) {
                    Log.i(TAG, "Install ID is set")
                }
                updateFences()
            }
        }
    }


    /**
     * Clearing the init location makes the data manager treat the next fix as a new init point; a
     * GPS update is then requested in MIN_INTERVAL seconds, 5 s.
     */
    private fun updateFences() {
        mFenceUpdate = true
        SolbedexDataManager.getInstance().setInitLocation(null)
        setGPSUpdate(MIN_INTERVAL, 7)
        if (mDevMode) {
            Log.d(TAG, "Updating fences after " + MIN_INTERVAL + "s")
        }
    }

    /**
     * With a connection it posts the device description to "/install" asynchronously and leaves
     * the result to SolbedexServiceGetInstallIdCallback. Without one it waits the next retry
     * interval (30, 180, then 1800 s) and calls itself again, so the connection check repeats on
     * every attempt.
     */
    fun getInstallID(appKey: String, instanceId: String) {
        if (mDevMode) {
            Log.i(TAG, "Getting Install ID...")
        }
        if (UtilFunctions.checkInternetConnection(mCtx)) {
            val server_request = mRetrofit.create(IServerRequests::class.java)

            if (mDevMode) {
                Log.i(TAG, "appKey:$appKey")
                Log.i(TAG, "instanceId:$instanceId")
                Log.d(TAG, "Build.MANUFACTURER:" + Build.MANUFACTURER)
                Log.d(TAG, "Build.MODEL:" + Build.MODEL)
                Log.d(TAG, "UtilFunctions.getTotalMemorySize(mCtx):"
                            + UtilFunctions.getTotalMemorySize(mCtx))
                Log.d(TAG, "String.valueOf(Build.VERSION.SDK_INT):" + Build.VERSION.SDK_INT)
            }
            // The request carries the app key, instance ID, manufacturer, model, total memory, the
            // fixed platform name "Android" and the SDK level as a string.
            val result = server_request.getInstallId(
                "/install",
                GetInstallIDRequest(
                    appKey,
                    instanceId,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    UtilFunctions.getTotalMemorySize(mCtx),
                    "Android",
                    "" + Build.VERSION.SDK_INT
                )
            )

            if (mDevMode) {
                Log.d(TAG, "Request: $server_request")
            }

            result.enqueue(SolbedexServiceGetInstallIdCallback(this, appKey, instanceId))
        } else {
            if (mDevMode) {
                Log.i(TAG, "No internet connection!")
            }
            val retry_interval = getAttemptRetryInverval()
            if (mDevMode) {
                Log.i(TAG, "Getting Install ID after $retry_interval seconds")
            }

            // The deferred result is never awaited; the coroutine only delays and calls
            // getInstallID again.
            GlobalScope.async {
                delay((retry_interval * 1000).toLong())
                getInstallID(appKey, instanceId)
            }
        }
    }

    /**
     * Sends the new instance ID together with the device description to the install's own path. A
     * missing body is reported through ExceptionManager and a failure is only logged; neither, nor
     * a missing connection, leads to a retry here.
     */
    private fun updateInstanceId(instanceId: String, installId: Long) {
        if (mDevMode) {
            Log.i(TAG, "Updating Instance ID...")
        }

        if (UtilFunctions.checkInternetConnection(mCtx)) {

            val server_request = mRetrofit.create(IServerRequests::class.java)

            val result = server_request.updateInstanceId(
                "/install/$installId/",
                UpdateInstanceIDRequest(
                    instanceId,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    UtilFunctions.getTotalMemorySize(mCtx),
                    "Android",
                    "" + Build.VERSION.SDK_INT
                )
            )

            result.enqueue(object : Callback<GetInstallIDResponse> {
                override fun onResponse(
                    call: Call<GetInstallIDResponse>,
                    response: Response<GetInstallIDResponse>
                ) {
                    if (response.body() != null) {
                        val decodedResponse = response.body()

                        if (mDevMode) {
                            Log.i(TAG, "Updating Instance ID has succeeded!")
                            Log.d(TAG, "" + decodedResponse!!.getID())
                        }
                    }
                    else {
                        if (mDevMode) {
                            Log.i(TAG, "Updating Instance ID has failed - Response body is null!")
                        }
                        ExceptionManager.sendException(
                            mCtx,
                            mRetrofit,
                            NullPointerException("Response body is null"),
                            HashMap<String, String>()
                        )
                    }
                }

                override fun onFailure(call: Call<GetInstallIDResponse>, t: Throwable) {
                    if (mDevMode) {
                        Log.i(TAG, "Updating Instance ID has failed!")
                    }
                }
            })
        }
        else {
            if (mDevMode) {
                Log.i(TAG, "No internet connection!")
            }
        }
    }

    /**
     * Raises mAttempt until it equals the table size and returns the entry before it: successive
     * calls give 30, 180, 1800, 1800 and so on until clearAttempts.
     */
    fun getAttemptRetryInverval(): Int {
        if (mAttempt < RETRY_INTERVALS.size) {
            mAttempt++
        }
        return RETRY_INTERVALS[mAttempt - 1]
    }

    fun clearAttempts() {
        mAttempt = 0
    }

   fun getUpdateJob(): Job?{
        return updateJob;
    }

     fun setUpdateJob(updateJob: Job?){
        this.updateJob = updateJob
    }

    /**
     * Asks for the first GPS update one second from now.
     */
    fun initTracking() {
        if (mDevMode) {
            Log.i(TAG, "Initialising tracking services...")
        }
        setGPSUpdate(1, 5)
    }

    /**
     * Runs one of the two lambdas by comparing the device SDK level with minimumApi; the returned
     * value is discarded, so the function returns Unit.
     */
    fun  <T>  runWithDifferenseApi(minimumApi: Int, currentApi:() -> T, deprecatedApi: () -> T) {
        if (Build.VERSION.SDK_INT >= minimumApi) currentApi() else deprecatedApi();
    }

    /**
     * The label argument appears only in the dev-mode log and helps tell which caller scheduled
     * the update. Cancelling first leaves at most one pending update from this class.
     */
    fun setGPSUpdate(newTimeoutSeconds: Int, label: Int) {
        if (mDevMode) {
            Log.d(TAG, "Starting GPS update after $newTimeoutSeconds sec, label $label")
        }
        // From API 21 the GPS job service is scheduled after the timeout; below it, an alarm fires
        // the pending intent that init created for SolbedexGPSManager.
        if (Build.VERSION.SDK_INT >= 21) {// if android version >= 5.0 (API 21)
            cancelGPSUpdate()
            SolbedexServiceSetGpsUpdateTask(this, newTimeoutSeconds).invoke()
        } else {// if android version < 5.0 (API 21)
            cancelGPSUpdate()
            val cal = Calendar.getInstance()
            cal.add(Calendar.SECOND, newTimeoutSeconds)
            // RTC_WAKEUP wakes the device at the wall-clock time newTimeoutSeconds from now; on
            // API 19 and 20 AlarmManager.set is inexact, so delivery can come later.
            mAlarmManager?.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mGPSUpdateIntent)
        }
    }

    /**
     * Cancels both the coroutine job and the alarm, whichever path scheduled the update; any
     * exception from the alarm manager is logged in dev mode and ignored.
     */
    fun cancelGPSUpdate() {
        if (mDevMode) {
            Log.d(TAG, "Cancelling scheduled GPS update")
        }
        updateJob?.cancel()
        try {
            mAlarmManager?.cancel(mGPSUpdateIntent)
        } catch (e: Exception) {
            if (mDevMode) {
                Log.d(TAG, "Error cancelling GPS update")
            }
        }
    }

    /**
     * Only acts while scanning: stops the beacon service, clears the scanning flag in the data
     * manager and broadcasts BEACON_SCAN with scanning=false. Setting mBeaconFirstScan back to
     * true lets handleFences send observations without waiting for a beacon result.
     */
    fun cancelBeaconUpdate() {
        if (mBeaconScanning) {
            mBeaconScanning = false
            mBeaconFirstScan = true
            if (mDevMode) {
                Log.d(TAG, "Cancelling beacon update")
            }
            mCtx.stopService(Intent(mCtx, SolbedexBeaconManager::class.java))
            SolbedexDataManager.getInstance().setScanning(false)
            val intent = Intent()
            intent.action = BEACON_SCAN
            intent.putExtra("scanning", false)
            mCtx.sendBroadcast(intent)
        }
    }

    /**
     * With a connection it queries "/install/location" for this install's fences within radius
     * metres of the given point and leaves the reply to SolbedexServiceGetFencesCallback; without
     * one it schedules a retry at the next attempt interval.
     */
    fun getFences(location: Location, radius: Int) {
        if (mDevMode) {
            Log.i(TAG, "Getting SolbeDex fences...")
        }
        if (UtilFunctions.checkInternetConnection(mCtx)) {
            val server_request = mRetrofit.create(IServerRequests::class.java)

            // Call SolbeDex fences!
            val result = server_request.getLocations(
                "/install/location",
                SolbedexSettingsManager.getInstance(mCtx).getInstallID(),
                location.latitude, location.longitude, radius
            )
            result.enqueue(SolbedexServiceGetFencesCallback(this))
        } else {
            if (mDevMode) {
                Log.i(TAG, "No internet connection!")
            }
            val retry_interval = getAttemptRetryInverval()
            if (mDevMode) {
                Log.d(TAG, "Getting fences after $retry_interval seconds")
            }

            // The retry reads the init location again when it fires, so it uses whatever location
            // is current at that time. A cleared one is skipped: the next init fix fetches the fences.
            GlobalScope.async {
                delay((retry_interval * 1000).toLong())
                SolbedexDataManager.getInstance().getInitLocation()?.let { getFences(it, GEO_RADIUS) }
            }
        }
    }

    /**
     * Evaluates the current fix against every fence, updates the nearest-border distance and
     * inside flag, toggles beacon scanning and activity recognition, and sends an observation when
     * an event fires. It ends by scheduling the next GPS update, directly or through
     * finishHandling.
     */
    suspend fun handleFences() {
        // Reset per run so only fences measured in this pass can set it.
        hasExitEvent = false;
        val cur_location = SolbedexDataManager.getInstance().getCurrentLocation()
        val prev_location = SolbedexDataManager.getInstance().getPreviousLocation()
        var location_point: Geometry? = null
        val fences: Array<SolbedexFence>? = SolbedexDataManager.getInstance().getFences()
        val beacons: List<SolbedexBeacon>? = SolbedexDataManager.getInstance().getBeacons()

        // Fences skipped below never lower these values, so a list with no active events leaves
        // mMinDist at Double.MAX_VALUE.
        mMinDist = Double.MAX_VALUE
        mLineCrossed = false


        if (mDevMode) {
            Log.i(TAG, "Handling fences...")
        }
        // WKT puts x before y, so longitude comes first; a fix at lat 52.1, lon 4.3 becomes "POINT
        // (4.3 52.1)".
        var location_text = "POINT (" + cur_location.longitude + " " + cur_location.latitude + ")"
        val wkt = WKTReader()
        try {
            location_point = wkt.read(location_text)
        } catch (e: ParseException) {
            e.printStackTrace()
            val vars = HashMap<String, String>()
            vars["location_text"] = location_text
            ExceptionManager.sendException(mCtx, mRetrofit, e, vars)
        }
        if (mDevMode) {
            if (fences != null) {
                Log.i(TAG, "Number of fences to handle: " + fences.size)
                Log.i(TAG, "fences - $fences")
            } else if (mDevMode) {
                Log.i(TAG, "Number of fences is null ")
            }
        }
        // Fence evaluation needs both a parsed point and a non-empty fence list; otherwise the
        // else branch at the end only stops scanning and reschedules.
        if (location_point != null && fences != null && fences.isNotEmpty()) {
            // Check if any of the locations are within range
            var dist_fence_border: Double = 0.0
            var min_dist = Double.MAX_VALUE
            var event_triggered = false
            var inside_fence = false
            var inside_beacon_scan = false
            var activity_recognition_use =  false
            // Offline mode evaluates the fences locally, takes the nearest border and beacon
            // decision from OfflineData, raises each returned event as a notification and
            // schedules the next fix, returning before any server contact.
            if (mOfflineMode) {
                val manager = OfflineModeManager(mCtx)
                val resOffline: OfflineData = manager.getCurrentEvents(location_point, fences)
                manager.notifyNearest(resOffline)
                mMinDist = resOffline.nearestBorder
                if (resOffline.beaconScan) startBeaconUpdate() else cancelBeaconUpdate()
                if (mDevMode) {
                    Log.i(TAG, "offline res - $resOffline")
                }
                for (event in resOffline.events) {
                    NotificationSender.sendTriggeredOfflineEvent(mCtx, event)
                }
                calculateIntervalAndAccuracy()
                setGPSUpdate(mInterval, 18)
                return
            }
            for (fence in fences) {
                if (mDevMode) {
                    Log.d(TAG, "Fence - $fence")
                }
                if (mDevMode) {
                    Log.d(TAG, "    States:")
                }
                if (mDevMode) {
                    Log.d(TAG, "        Entered - " + fence.getInside())
                }
                // Signed distance in metres from calculateDistance: positive outside the fence
                // geometry and negative inside it.
                dist_fence_border =
                        calculateDistance(fence.getLocation(),  location_point)
                var active_events = false
                // A fence counts only if at least one of its events is still active, and
                // confirmEventType deactivates events the server confirms.
                for (event in fence.getEvents()) {
                    if (mDevMode) {
                        Log.d(TAG, "        Event - id(" + event.getId() + ") type(" + event.getType() + ") active(" + event.getActive() + ")")
                    }
                    if (event.getActive()) {// if event is active
                        active_events = true
                    }
                    // specify hasExitEvent which could be triggered
                    if (event.getType() == "exit" && 0f >= dist_fence_border - fence.getRadius()) {
                        hasExitEvent = true
                    }
                }
                // Skipped fences also do not count towards min_dist.
                if (!active_events) {
                    Log.d(TAG, "There are no active events for this fence! Skipping it...")
                    continue
                }
                // For a point fence the border distance is centre distance minus radius, e.g. 130
                // m to a 100 m circle gives 30 m outside; a polygon uses the geometry distance as
                // it stands.
                if(fence.getType() == "point" || fence.getType() == "polygon"){
                    if(fence.getType() == "point"){
                        dist_fence_border -= fence.getRadius();
                    }
                    if (mDevMode) {
                        Log.d(TAG, "Distance to " + fence.getName() + " zone = " + dist_fence_border)
                    }
                    // At or inside the border: entry fires if the fence was not yet inside, dwell
                    // fires when the fence's dwelled flag is set, and an already-entered fence
                    // without active dwell events enables activity recognition.
                    if (dist_fence_border <= 0) {
                        if (!fence.getInside()!!) {
                            event_triggered = true
                            if (mDevMode) {
                                Log.d(TAG, "====== Triggered event: Entered " + fence.getName() + " ======")
                            }
                        }
                        else{
                            if(!fence.hasActiveDwellEvents()){
                                activity_recognition_use =  true
                            }
                        }
                        if (fence.getDwelled()!!) {
                            event_triggered = true
                            if (mDevMode) {
                                Log.d(TAG, "====== Triggered event: Dwelled " + fence.getName() + " ======")
                            }
                        }
                        // We are inside the fence, either it's the first time, or it's beyond the dwell 1st period
                        inside_fence = true
                        // Inside, the negative value turns into the distance to the border, e.g.
                        // -40 becomes 40, so the interval still tracks how soon the border could
                        // be crossed.
                        dist_fence_border = Math.abs(dist_fence_border)
                    }
                    else if (fence.getInside()!! && dist_fence_border - cur_location.getAccuracy()  > 0 ) {
                        event_triggered = true
                        if (mDevMode) {
                            Log.d(TAG, "====== Triggered event: Exited " + fence.getName() + " ======")
                        }
                    }
                }
                // Line fence
                else if(fence.getType() == "line") {
                    if (mDevMode) {
                        Log.d(TAG, "Distance to " + fence.getName() + " zone = " + dist_fence_border)
                    }
                    var line_path: Geometry? = null
                    location_text = "LINESTRING (" + prev_location.getLongitude() + " " +
                            prev_location.getLatitude() + ", " +
                            cur_location.getLongitude() + " " +
                            cur_location.getLatitude() + ")"
                    try {
                        line_path = wkt.read(location_text)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        val vars = HashMap<String, String>()
                        vars["line_path"] = location_text
                        ExceptionManager.sendException(mCtx, mRetrofit, e, vars)
                    }
                    if (line_path != null) {
                        if (crossingLines(fence.getLocation(), line_path)) {
                            event_triggered = true
                            mLineCrossed = true
                            if (mDevMode) {
                                Log.d(TAG, "====== Triggered event: Crossing " + fence.getName() + " ======")
                            }
                        }
                    }
                }
                // beacon fence type
                else{
                    // Any type other than point, polygon or line is cast to a beacon fence, so
                    // such fences must be SolbedexFenceBeacon instances.
                    val beacon_fence: SolbedexFenceBeacon = fence as SolbedexFenceBeacon
                    if (mDevMode) {
                        Log.d(TAG, "        Proximity: " + beacon_fence.getProximity())
                    }
                    // Start scan only inside circles
                    if (dist_fence_border < BEACON_SCAN_RADIUS) {
                        if (!inside_beacon_scan) {
                            inside_beacon_scan = true
                        }
                    }
                    // Check near beacons to see if this event matches up
                    var foundBeacon: SolbedexBeacon?= null
                    if (beacons != null) {
                        for (beacon in beacons) {
                            if (beacon_fence.getMajor() == beacon.getMajor() && beacon_fence.getMinor() == beacon.getMinor()) {
                                foundBeacon = beacon;
                                break
                            }
                        }
                    }
                    var handled = false;
                    if (foundBeacon != null) {
                        // Entry needs the seen proximity to be at least as close as the fence's: a
                        // fence set to "near" accepts "immediate" (0 ≤ 1) and "near", but not
                        // "far" (2 > 1).
                        if (proximityLessOrEquals(foundBeacon.getProximity(), beacon_fence.getProximity()) && dist_fence_border < BEACON_SCAN_RADIUS) {
                            if (!beacon_fence.getInside()!!) {
                                event_triggered = true
                                if (mDevMode) {
                                    Log.d(TAG, "====== Triggered event: Entered " + fence.getName() + "("
                                            + beacon_fence.getProximity() + ") ======")
                                }
                            }
                            if (beacon_fence.getDwelled()!!) {
                                event_triggered = true
                                if (mDevMode) {
                                    Log.d(TAG, "====== Triggered event: Dwelled " + fence.getName() + "("
                                            + beacon_fence.getProximity() + ") ======")
                                }
                            }
                            inside_fence = true
                            handled = true
                        }
                    }
                    // Any inside beacon fence not confirmed in this pass triggers an exit: its
                    // beacon was not seen, was too far, or the fix is 150 m or more from the
                    // fence.
                    if (!handled && beacon_fence.getInside()!!) {
                        event_triggered = true
                        if (mDevMode) {
                            Log.d(TAG, "====== Triggered event: Exited " + fence.getName() + "(" +
                                    beacon_fence.getProximity() + ") ======")
                        }
                    }
                }
                if (dist_fence_border < min_dist) {
                    min_dist = dist_fence_border
                }
            }
            // The distance is rounded to whole metres for the NEW_DISTANCE broadcast, or "N/A"
            // when no fence was measured.
            mMinDist = min_dist
            var distance = "N/A"
            if (mMinDist < Double.MAX_VALUE / 2) {
                distance = Math.round(mMinDist).toString()
            }
            SolbedexDataManager.getInstance().setMinDistance(distance)
            SolbedexDataManager.getInstance().setInside(inside_fence)

            val intent = Intent()
            intent.action = NEW_DISTANCE
            intent.putExtra("distance", distance)
            intent.putExtra("inside", inside_fence)
            mCtx.sendBroadcast(intent)

            // Recognition listens only while some already-entered fence has no active dwell
            // events; otherwise it is stopped and the state is forced to idle.
            if(isCanUseActivityRecognitions){
                if(activity_recognition_use){
                    if (mDevMode) {
                        Log.d(TAG, "Listen activity recognition usage")
                    }
                   ActivityRecognitionManager.getInstance(mCtx).startActivityRecognition(this)
                }
                else{
                    if (mDevMode) {
                        Log.d(TAG, "Stop activity recognition usage")
                    }
                    ActivityRecognitionManager.getInstance(mCtx).stopActivityRecognition()
                    setIdleState()
                }
            }


            if (inside_beacon_scan) {
                startBeaconUpdate()
            }
            else {
                cancelBeaconUpdate()
            }
            // Inside a circle, assign beacon information to current location
            if (event_triggered && mBeaconFirstScan) {
                val beacondata = ArrayList<BeaconData>()
                val gpsdata: GPSData
                // For a crossing the previous fix is reported first, as it lies before the line;
                // the current fix follows in a second request.
                if (!mLineCrossed) {
                    if (mDevMode) {
                        Log.d(TAG, "Location: " + cur_location.latitude + ", " + cur_location.longitude)
                    }
                gpsdata = GPSData(cur_location.latitude, cur_location.longitude, cur_location.accuracy)
                } else {
                    if (mDevMode) {
                        Log.d(TAG, "Location: " + prev_location.latitude + ", " + prev_location.longitude)
                    }
                        gpsdata = GPSData(prev_location.latitude, prev_location.longitude, prev_location.accuracy)                    }

                if (beacons != null) {
                    for (beacon in beacons) {
                        if (mDevMode) {
                            Log.d(TAG,"Beacon: " + beacon.getUUID() + " - Major: " + beacon.getMajor()
                                            + " - Minor: " + beacon.getMinor() + " - Proximity: " + beacon.getProximity()
                                            + " - TxPower: " + beacon.getTxPower() + " - RSSI: " + beacon.getRSSI())
                        }
                        beacondata.add(
                            BeaconData(
                                beacon.getUUID(), beacon.getMajor(),
                                beacon.getMinor(), beacon.getProximity(),
                                beacon.getTxPower(), beacon.getRSSI()
                            )
                        )
                    }
                }


                // Send a new observation report to backend
                val tags: Map<String, String> = SolbedexSettingsManager.getInstance(mCtx).getTags()
                    var isObservationSent = false
                    // Sends on the IO dispatcher and resends once if the first attempt fails; the
                    // crossing case adds one more request for the current fix, whose result is
                    // only logged.
                    val job = GlobalScope.launch(Dispatchers.IO) {
                        if (mDevMode) {
                            Log.i(TAG, "Start sending Observation!");
                        }
                        isObservationSent = sendObservation(gpsdata,tags,beacondata.toTypedArray())
                        if (mDevMode) {
                            Log.d(TAG, "Observation sent result - ${isObservationSent}!");
                        }
                        if (isObservationSent == false) {
                            if (mDevMode) {
                                Log.d(TAG, "Observation result is false, resend...");
                            }
                            isObservationSent = sendObservation(gpsdata,tags,beacondata.toTypedArray())
                            if (mDevMode) {
                                Log.d(TAG, "Resend observation result - ${isObservationSent}!");
                            }
                        };
                        if (mDevMode) {
                            Log.i(TAG, "Observation status - ${isObservationSent}!");
                        }
                if (mLineCrossed) {
                    val gpsdataCurrent = GPSData(cur_location.latitude, cur_location.longitude, cur_location.accuracy)
                 val sentStatus = sendObservation(gpsdataCurrent,tags,beacondata.toTypedArray())
                    if (mDevMode) {
                        Log.d(TAG, "Observation LineCrossed current location sent status - ${sentStatus}!");
                    }
                }
                // After a successful send, a moving device with recognition in use waits for
                // recognition events; otherwise the next interval is computed and a GPS update
                // scheduled.
                if(isObservationSent){
                    if(isCanUseActivityRecognitions && activity_recognition_use && isActivityMoving()){
                        Log.i(TAG, "Device using activity recognition. Waiting events...");
                    }
                    else{
                        // Calculate the new update interval and updated the alarm manager
                        if (mDevMode) {
                            Log.d(TAG, "Observation sent. Calculate interval and set a new gps update");
                        }
                        calculateIntervalAndAccuracy()
                        setGPSUpdate(mInterval, 18)
                    }

                }
                    }
                // wait here until the observation has been sent
                job.join()
                if (isObservationSent) {
                    return
                }
            }

            finishHandling(event_triggered, activity_recognition_use, cur_location);
        } else {
            // No point, no fences or an empty list: scanning stops and, unless recognition reports
            // movement, the next fix is requested after RETRY_INTERVALS[2], 1800 s.
            cancelBeaconUpdate()
            if (mDevMode) {
                Log.d(TAG, "Is device moving? " + isActivityMoving())
            }

            if (isCanUseActivityRecognitions && isActivityMoving()) {
                // A moving device schedules only when the recognition updater is waiting for an
                // update time, and records the chosen interval there.
                if (recognitionUpdateEvent.isEventWaitingUpdateTime()) {
                    // Calculate the new update interval and updated the alarm manager;
                    calculateIntervalAndAccuracy();
                    recognitionUpdateEvent.setScheduledTime(mInterval);
                    setGPSUpdate(mInterval, 16);
                }
            } else {
                // Device is idle too long inside a fence, decrease measurement interval for GPS update
                if (mDevMode) {
                    Log.i(TAG, "Device is idle too long inside a fence, decreasing measurement interval for GPS update")
                }
                setGPSUpdate(RETRY_INTERVALS[2], 4)
            }
        }
    }

    /**
     * With recognition available, a possible exit and an entered fence lacking dwell events, it
     * starts recognition, schedules only if the updater waits for a time and resets
     * trigerEventTime. Otherwise it steps trigerEventTime, computes the interval, schedules the
     * GPS update and clears the updater.
     */
    private fun finishHandling(event_triggered: Boolean, activityUse: Boolean, cur_location : Location){
        if(isCanUseActivityRecognitions && hasExitEvent && activityUse){
            ActivityRecognitionManager.getInstance(mCtx).startActivityRecognition(this);
            Log.i(TAG, "Device using activity recognition. Waiting for recognition events...");
            if (recognitionUpdateEvent.isEventWaitingUpdateTime()) {
                calculateIntervalAndAccuracy();
                recognitionUpdateEvent.setScheduledTime(mInterval);
                setGPSUpdate(mInterval, 50);
            }
            trigerEventTime = 0;
        }
        else{
            Log.d(TAG,"Event_triggered "+event_triggered + " hasExitEvent "+hasExitEvent)
            if(trigerEventTime + trigerEventStep <= trigerEventMaxTime){
                trigerEventTime += trigerEventStep
            }
            calculateIntervalAndAccuracy();
            Log.d(TAG,"Request gps update. Cur_location have speed "+cur_location.speed +
                    " meters/second. Interval "+mInterval+" sec.")
            setGPSUpdate(mInterval, 32)
           recognitionUpdateEvent.clear()
        }
    }

    /**
     * Accessors for the exit flag and the trigger timing fields; the max time has no setter.
     */
    fun getHasExitEvent() :Boolean {
        return hasExitEvent;
    }

    fun setHasExitEvent(hasExitEvent : Boolean) {
            this.hasExitEvent = hasExitEvent;
    }

    fun getTrigerEventTime() : Int{
        return trigerEventTime
    }

    fun setTrigerEventTime(trigerEventTime: Int) {
        this.trigerEventTime = trigerEventTime;
    }

    fun getTrigerEventStep() : Int {
        return trigerEventStep;
    }

    fun setTrigerEventStep(trigerEventStep: Int) {
        this.trigerEventStep = trigerEventStep;
    }

    fun getTrigerEventMaxTime() : Int {
        return trigerEventMaxTime;
    }



    /**
     * Holds a partial wake lock while it posts the observation and waits for the result; the wake
     * lock is acquired without a timeout and released after the join.
     */
    suspend fun sendObservation(gpsdata: GPSData, tags: Map<String, String>, beacondata: Array<BeaconData>): Boolean {
        val powerManager = mCtx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag")
        wakeLock.acquire()
        var state = false
        // The synchronous execute runs on the IO dispatcher, and join below makes the caller
        // suspend until it finishes.
        var job = GlobalScope.launch(Dispatchers.IO) {      // this: CoroutineScope
            if (mDevMode) {
           Log.i(TAG, "Sending observation to server...");
             }
           try {
               val server_request = mRetrofit.create(IServerRequests::class.java)
               val result = server_request.sendObservation(
                                "/observation", ObservationRequest(
                                gpsdata,
                                beacondata,
                                tags,
                                SolbedexSettingsManager.getInstance(mCtx).getInstallID()
                            )
                        )
                      val response = result.execute()
                           // Only a 2xx response with a body returns true; a 2xx with no body is
                           // reported to ExceptionManager and returns false, and any other status
                           // returns false.
                           if(response.isSuccessful){
                           if (mDevMode) {
                               Log.i(TAG, "Observation was sent successfully!");
                           }

                           if (mDevMode) {
                               val intent = Intent()
                               intent.setAction(REPORT_SENT)
                               mCtx.sendBroadcast(intent)
                           }
                           if (response.body() != null) {
                               val decodedResponse = response.body()
                               if (mDevMode) {
                                   Log.d(TAG, "Id - " + decodedResponse!!.getID() )
                                   Log.d(TAG, "Events - " + decodedResponse.getEvents())
                                   }
                               // Switch "inside" boolean for this particular fence in the fence list
                               if (decodedResponse?.getEvents() != null) {
                                           // Each returned event updates local fence state first,
                                           // through the proximity overload when the event carries
                                           // a proximity; a notification is sent for events with
                                           // data unless the silence time is active.
                                           for (event in decodedResponse.getEvents()) {
                                               if (event.getProximity() != null) {
                                                   confirmEvent(event.getLocationID(), event.getEventType(), event.getProximity())
                                               } else {
                                                   confirmEvent(event.getLocationID(), event.getEventType())
                                               }
                                               if (event.getData() != null) {
                                                   if (mDevMode) {
                                                       Log.d(TAG, "Event Data - " + event.getData())
                                                   }
                                                   if (!UtilFunctions.checkSilenceTime(mCtx)) {
                                                       if (mDevMode) {
                                                           Log.d(TAG, "Silence time: NO")
                                                       }
                                                       NotificationSender.sendTriggeredEvent(mCtx, event)
                                                   } else {
                                                       if (mDevMode) {
                                                           Log.i(TAG, "Silence time: YES (ignoring messages)")
                                                       }
                                                   }
                                               }
                                           }
                                       }
                              state = true
                           } else {
                               ExceptionManager.sendException(
                                       mCtx,
                                       mRetrofit,
                                       NullPointerException("responce.body is null"),
                                       HashMap<String, String>()
                                   )
                                   state = false
                           }
                           }
                           else{
                           state = false;
                           }
           }
           catch (e: Exception) {
               if (mDevMode) {
                Log.i(TAG, "No internet connection!");
                   }
               state = false;
           }

        }
        // wait here until the observation has been sent
        job.join()

        wakeLock.release();
        return state
    }

    /**
     * Finds the first fence with the given id and applies the confirmed event: exit clears inside,
     * dwell clears dwelled and keeps inside true, entry sets inside, and crossing only broadcasts.
     * Every known type broadcasts the fence name; an unknown type sends nothing but still
     * deactivates matching events.
     */
    private fun confirmEvent(id: Long, etype: String) {
        var intent: Intent? = null
        val fences: Array<SolbedexFence>? = SolbedexDataManager.getInstance().getFences()

        if (fences != null) {
            for (fence in fences) {
                if (fence.getId() == id) {
                    when(etype){
                        "exit" -> {
                            fence.setInside(false);
                            intent = Intent();
                            intent.action = "SolbedexEventExit"
                            intent.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent);
                            }
                        "dwell" -> {
                            fence.setDwelled(false);
                            // Re-allow calling fenceExit messages in dwell locations
                            fence.setInside(true);
                            intent = Intent();
                            intent.action = "SolbedexEventDwell"
                            intent.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent);
                    }
                        "entry" -> {
                            fence.setInside(true);
                            intent = Intent();
                            intent.action = "SolbedexEventEnter"
                            intent.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent);
                    }
                        "crossing" -> {
                            intent = Intent();
                            intent.action = "SolbedexEventCross"
                            intent.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent);
                        }
                    }
                    confirmEventType(fence, etype);
                    break;
                }
            }
        }
    }

    /**
     * Applies to beacon fences only, and the loop continues past a fence whose id matches but
     * whose proximity differs, so the id and the proximity together select the fence. Exit, dwell
     * and entry update the flags as in the other overload, and the name in the broadcast carries
     * the proximity in brackets. A crossing confirmation changes nothing here.
     */
    private fun confirmEvent(id: Long, etype: String, proximity: String) {
        var intent: Intent? = null
        val fences: Array<SolbedexFence>? = SolbedexDataManager.getInstance().getFences()

        if (fences != null) {
            for (fence in fences) {
                if (fence.getId()== id && fence.getType() == "beacon") {
                    val beacon_fence: SolbedexFenceBeacon = fence as SolbedexFenceBeacon
                    if (beacon_fence.getProximity() == proximity) {
                        when(etype){
                            "exit" -> {
                                beacon_fence.setInside(false);
                                intent = Intent();
                                intent.setAction("SolbedexEventExit")
                                intent.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                mCtx.sendBroadcast(intent);
                            }
                            "dwell" -> {
                                beacon_fence.setDwelled(false);

                                // Re-allow calling fenceExit messages in dwell locations
                                beacon_fence.setInside(true);
                                intent = Intent();
                                intent.setAction("SolbedexEventDwell")
                                intent.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                mCtx.sendBroadcast(intent);
                            }
                            "entry" -> {
                                beacon_fence.setInside(true);
                                intent = Intent();
                                intent.setAction("SolbedexEventEnter")
                                intent.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                mCtx.sendBroadcast(intent);
                            }
                        }
                        confirmEventType(fence, etype);
                        break;
                    }
                }
            }
        }
    }

     /**
      * Deactivates every event of the confirmed type on the fence, so the same type does not fire
      * again, and a fence with no active events left is skipped by handleFences.
      */
     private fun confirmEventType(fence: SolbedexFence, etype: String) {
        val events = fence.getEvents()
        for (event in events) {
            if (event.getType().equals(etype)) {
                event.setActive(false)
            }
        }
    }

    /**
     * Returns the distance in metres between the fence geometry and the location point, negated
     * when SolbedexDistanceOp.isInside reports the point inside. A null argument returns
     * Double.MAX_VALUE and reports which argument was null.
     */
    private fun calculateDistance(geometry1: Geometry?, geometry2: Geometry?): Double {
        var distanse: Double = Double.MAX_VALUE
        if (geometry1 != null && geometry2 != null) {
            val len = geometry1.coordinates.size
            for (i in 0 until len) {
                // Fence coordinates are first brought into the -180..180 range by one step of 360,
                // e.g. x = 190 becomes -170.
                if (geometry1.coordinates[i].x > 180) {
                    geometry1.coordinates[i].x = geometry1.coordinates[i].x - 360
                }
                if (geometry1.coordinates[i].y > 180) {
                    geometry1.coordinates[i].y = geometry1.coordinates[i].y - 360
                }
                if (geometry1.coordinates[i].x < -180) {
                    geometry1.coordinates[i].x = geometry1.coordinates[i].x + 360
                }
                if (geometry1.coordinates[i].y < -180) {
                    geometry1.coordinates[i].y = geometry1.coordinates[i].y + 360
                }
            }

            // Element 0 of the nearest points serves as the fence-side point, while p2 is the
            // location's own coordinate.
            val points: Array<out Coordinate>? = SolbedexDistanceOp.nearestPoints(geometry1, geometry2)
            val p1: Coordinate = points?.get(0)!!
            val p2: Coordinate = geometry2.getCoordinate()

            // Haversine distance between the nearest point of the fence and the location
            val inside = SolbedexDistanceOp.isInside(geometry1, geometry2);
            // Degrees-to-radians factor (π/180); at the equator a latitude difference of 0.001°
            // gives about 6378137 × 0.0000174533 ≈ 111.3 m.
            val d2r = 0.017453292519943295;
            val dlong = (p2.x - p1.x) * d2r;
            val dlat = (p2.y - p1.y) * d2r;
            val a = sin(dlat / 2.0).pow(2.0) + cos(p1.y * d2r) * cos(p2.y * d2r) * sin(dlong / 2.0).pow(2.0);
            val c = 2 * atan2(sqrt(a), sqrt(1 - a));
            distanse = EARTH_RADIUS * c;

            if (inside) {
                distanse = -distanse
            }
        } else {
            val vars = HashMap<String, String>()
            if (geometry1 == null) {
                vars["geometry1"] = "null"
            }
            if (geometry2 == null) {
                vars["geometry2"] = "null"
            }
            ExceptionManager.sendException(
                    mCtx,
                    mRetrofit,
                NullPointerException("Calculating distance returned an error"),
                vars
            )
        }
        return distanse
    }

    /**
     * Turns each part of a (multi) geometry into a list of Locations, with y as latitude and x as
     * longitude, after dropping consecutive repeated coordinates; the part index becomes the
     * item's first argument. Null input gives an empty list.
     */
    fun getLocationPointsForView(location_shape: Geometry?): List<SolbedexGeometryItem> {
        var points: ArrayList<Location>
        var location: Location
        val geometry_list: MutableList<SolbedexGeometryItem> = ArrayList()
        var geometry_item: SolbedexGeometryItem
        if (location_shape != null) {
            val numGeom = location_shape.numGeometries
            for (i in 0 until numGeom) {
                points = ArrayList()
                val subgeometry = location_shape.getGeometryN(i)
                val coordinates = CoordinateArrays.removeRepeatedPoints(subgeometry.coordinates)
                for (coordinate in coordinates) {
                    location = Location(coordinate.y.toString() + "," + coordinate.x)
                    location.latitude = coordinate.y
                    location.longitude = coordinate.x
                    points.add(location)
                }
                geometry_item = SolbedexGeometryItem(i, points)
                geometry_list.add(geometry_item)
            }
        }
        return geometry_list
    }

    /**
     * JTS intersects is true when the geometries share any point, so touching the line counts as
     * crossing.
     */
    private fun crossingLines(geometry1: Geometry, geometry2: Geometry): Boolean {
        return geometry1.intersects(geometry2)
    }

    /**
     * Ranks proximities from immediate (0) to unknown (3); both arguments must be one of these
     * four strings, since any other value makes the !! throw.
     */
    private fun proximityLessOrEquals(proximity1: String, proximity2: String): Boolean {
        val proxMap: MutableMap<String, Int> = HashMap()
        proxMap["immediate"] = 0
        proxMap["near"] = 1
        proxMap["far"] = 2
        proxMap["unknown"] = 3

        return proxMap[proximity1]!! <= proxMap[proximity2]!!
    }

    /**
     * Runs at most once per fix because of mLocationUpdated. It updates the rolling speed, derives
     * the interval as half the time to reach the nearest border, limits it by pending dwell and
     * cooldown times, clamps it to 5..600 s and chooses the GPS priority. Example: 300 m at
     * 14.0001 m/s gives 21 s, half is 10.5, rounded 11 s.
     */
    private fun calculateIntervalAndAccuracy() {
        if (mLocationUpdated) {
            mLocationUpdated = false
            val init_location: Location = SolbedexDataManager.getInstance().getInitLocation()
            val location: Location = SolbedexDataManager.getInstance().getCurrentLocation()
            var distance_to_init = 0f
            if (location != null) {
                distance_to_init = init_location.distanceTo(location)
            }
            var interval = 0
            var accuracy = 0
            val speed = location.speed
            val gpsAccuracy: Float = location.getAccuracy()
            if (mDevMode) {
                Log.d(TAG, "Speed         = " + speed + "m/s")
            }
            // Keep a rolling average of speed
            mAverageSpeed = (mAverageSpeed + speed) / 2 + SPEED_EPSILON
            if (mAverageSpeed < MIN_SPEED) {
                mAverageSpeed = MIN_SPEED
            }
            if (mDevMode) {
                Log.d(TAG, "Avr Speed     = " + mAverageSpeed + "m/s")
            }
            // Catches a NaN or infinite average, such as one produced by a NaN speed, reports it
            // and resets the average to MIN_SPEED.
            if (!(mAverageSpeed > 0) || !(mAverageSpeed <= Float.MAX_VALUE)) {
                val vars = HashMap<String, String>()
                vars["speed"] = "" + speed
                vars["mAverageSpeed"] = "" + mAverageSpeed
                ExceptionManager.sendException(
                    mCtx,
                    mRetrofit,
                    NullPointerException("Calculating avg speed returned an error"),
                    vars
                )
                mAverageSpeed = MIN_SPEED
            }
            if (mDevMode) {
                if (mMinDist < Double.MAX_VALUE / 2) {
                    Log.d(TAG, "Min Dist      = " + mMinDist + "m")
                } else {
                    Log.d(TAG, "Min Dist      = N/A")
                }
            }
            // With no measured fence mMinDist is Double.MAX_VALUE, the toInt saturates at
            // Int.MAX_VALUE and the result is capped to MAX_INTERVAL below.
            interval = Math.round((mMinDist / mAverageSpeed).toInt() / 2.0f)
            // If dwell is about to overrun the next calculated interval, shorten the next interval to match the dwell time when it runs out
            val dwell_time = timeBeforeDwell
            if (interval > dwell_time) {
                interval = dwell_time
            }

            // If cooldown is about to overrun the next calculated interval, shorten the next interval to match the cooldown time when it runs out
            val cooldown_time = timeBeforeCooldownPass
            if (interval > cooldown_time) {
                interval = cooldown_time
            }
            if (interval > MAX_INTERVAL) {
                if (mDevMode) {
                    Log.d(TAG, "Interval is too long. Set to MAX_INTERVAL = $MAX_INTERVAL")
                }
                interval = MAX_INTERVAL
            }
            if (interval < MIN_INTERVAL) {
                if (mDevMode) {
                    Log.d(TAG, "Interval is too short. Set to MIN_INTERVAL = $MIN_INTERVAL")
                }
                interval = MIN_INTERVAL
            }
            if (mDevMode) {
                Log.d(TAG, "GPS Accuracy      = " + gpsAccuracy + "m")
            }

            // Near a fence border use high accuracy, unless it was already tried and the fix is still poor
            if (mMinDist < NEAR_BORDER_DISTANCE) {
                if (gpsAccuracy > GPS_ACCURACY_OUTDOOR && mHighAccuracyTried) {
                    SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(1)
                    accuracy = 1
                } else {
                    SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(2)
                    accuracy = 2
                    mHighAccuracyTried = true
                }
            } else {
                SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(1)
                accuracy = 1
                mHighAccuracyTried = false
            }
            // Leaving the 2000 m zone around the init location clears it and requests the next fix
            // after MIN_INTERVAL, so the fences can be fetched again around a new point.
            if (distance_to_init > OUT_ZONE_RADIUS) {
                SolbedexDataManager.getInstance().setInitLocation(null)
                interval = MIN_INTERVAL
                if (mDevMode) {
                    Log.d(TAG, "Updating fences after " + MIN_INTERVAL + "s")
                }
            }
            // The dev-mode NEW_INTERVAL broadcast carries the interval, both speeds, the fix
            // accuracy and the chosen priority.
            mInterval = interval
            if (mDevMode) {
                val intent = Intent()
                intent.action = NEW_INTERVAL
                intent.putExtra("interval", interval)
                intent.putExtra("avgspeed", mAverageSpeed)
                intent.putExtra("speed", speed)
                intent.putExtra("gpsaccuracy", gpsAccuracy)
                intent.putExtra("accuracy", accuracy)
                mCtx.sendBroadcast(intent)
            }
        }
    }

    /**
     * Seconds until the earliest running cooldown ends, plus 5 s of margin; only events with a
     * non-negative current cooldown count. Example: period 300 and current 120 give 180, returned
     * as 185; with no such event it returns Int.MAX_VALUE, which does not limit the interval.
     */
    private val timeBeforeCooldownPass: Int
        get() {
            val fences: Array<SolbedexFence>? = SolbedexDataManager.getInstance().getFences()
            var minTime = Int.MAX_VALUE
            var curTime = 0
            if (fences != null) {
                for (fence in fences) {
                    if (fence.getEvents() != null) {
                        for (event in fence.getEvents()) {
                            if (event.getCooldownCurrent() >= 0) {
                                curTime = event.getCooldownPeriod() - event.getCooldownCurrent()
                                if (curTime < minTime) {
                                    minTime = curTime
                                }
                            }
                        }
                    }
                }
            }
            // A cooldown already past its period counts as 0 and returns 5, which is also the
            // interval floor.
            if (minTime < 0) {
                minTime = 0
            }
            if (minTime < Int.MAX_VALUE) {
                minTime += 5
            }
            return minTime
        }

    /**
     * Seconds until the earliest pending dwell completes, over entered fences whose dwell events
     * are active and flagged as dwelled. Example: a 600 s window with 450 s already dwelled gives
     * 150; an overrun gives 0, which the interval floor turns into 5 s; with no such event it
     * returns Int.MAX_VALUE.
     */
    private val timeBeforeDwell: Int
        get() {
            val fences: Array<SolbedexFence>? = SolbedexDataManager.getInstance().getFences()
            var minTime = Int.MAX_VALUE
            var curTime = 0
            if (fences != null) {
                for (fence in fences) {
                    if (fence.getInside() != null && fence.getInside() == true) {
                        if (fence.getEvents() != null) {
                            for (event in fence.getEvents()) {
                                if (event.getType().equals("dwell")) {
                                    if (event.getDwelled() != null && event.getDwelled() == true) {
                                        if (event.getActive()) {
                                            curTime = event.getDwellWindow() - fence.getDwelledSeconds()
                                            if (curTime < minTime) {
                                                minTime = curTime
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (minTime < 0) {
                minTime = 0
            }
            return minTime
        }

    /**
     * Starts the beacon manager service once; from API 26 it must be a foreground service start.
     * It marks scanning in the data manager and broadcasts BEACON_SCAN with scanning=true.
     * Clearing mBeaconFirstScan holds back observations until the first beacon broadcast.
     */
    private fun startBeaconUpdate() {
        if (!mBeaconScanning) {
            mBeaconScanning = true
            mBeaconFirstScan = false
            if (mDevMode) {
                Log.i(TAG, "Starting beacon update")
            }
            if (Build.VERSION.SDK_INT >= 26) {// if android version >= 8.0 (API Oreo 26)
                mCtx.startForegroundService(
                    Intent(
                        mCtx,
                        SolbedexBeaconManager::class.java
                    )
                )
            } else {// if android version < 8.0 (API Oreo 26)
                mCtx.startService(
                    Intent(
                        mCtx,
                        SolbedexBeaconManager::class.java
                    )
                )
            }
            SolbedexDataManager.getInstance().setScanning(true)
            val intent = Intent()
            intent.action = BEACON_SCAN
            intent.putExtra("scanning", true)
            mCtx.sendBroadcast(intent)
        }
    }



    /**
     * Returns a job that only waits workerTime minutes, one 60 s delay at a time; cancelling it
     * ends the wait at the current delay.
     */
    fun lockWorker() : Job {
        return GlobalScope.launch{
            for(i in 0 until workerTime) {
                delay(60000)
            }
        }

    }

    /**
     * Dispatches the broadcasts that drive the loop: fence refresh, new current fix, beacon scan
     * result, new init fix and new instance ID. The literal action strings match UPDATE_FENCES and
     * NEW_INSTANCE_ID.
     */
    inner class WorkReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.action
            if (mDevMode) {
                Log.d(TAG, "Received broadcast: $state")
            }
            when (intent.action) {
                "SOLBEDEX_UPDATE_FENCES"-> {
                    if (mDevMode) {
                        Log.i(TAG, "------- Updating fences -------")
                    }
                    updateFences()
                }
                "BroadcastCurrentLocation"-> {
                    // A current fix is handled only when an init location also exists; otherwise
                    // the GPS update is rescheduled at the last interval.
                    val initLocation: Location? = SolbedexDataManager.getInstance().getInitLocation()
                    val currentLocation: Location? = SolbedexDataManager.getInstance().getCurrentLocation()
                    if (initLocation != null && currentLocation != null) {
                        val distance = currentLocation.distanceTo(initLocation)
                        if (mDevMode) {
                            Log.i(TAG, "------- New location = " + currentLocation.latitude + ", " + currentLocation.longitude + "; Distance from initial location = " + distance + "m -------")
                        }
                        // Re-arms calculateIntervalAndAccuracy so this fix can update the speed
                        // average and the interval.
                        mLocationUpdated = true
                        val gpsAccuracy: Float = currentLocation.getAccuracy()
                        if (gpsAccuracy < MIN_ACCURACY) {
                            resetBadAccuracyInterval()
                            resetAccuracyBadCounter();
                            // runBlocking holds onReceive's thread until handleFences returns,
                            // including the observation send that it waits for.
                            runBlocking {
                                handleFences()
                            }
                        } else {
                            if (mDevMode) {
                                Log.i(TAG, "GPS accuracy is bad ("+gpsAccuracy+"m), waiting for next GPS update...");
                            }
                            increaseAccuracyBadCounter()
                            // calculateBadAccuracyUpdateTime runs twice per bad fix, so starting
                            // from 0 the delays are 20, 40, and so on up to 200 s, and then 200 s
                            // for every further bad fix.
                            accuracyBadInterval = calculateBadAccuracyUpdateTime()
                            setGPSUpdate(calculateBadAccuracyUpdateTime(), 9)
                        }
                    } else {
                        if (mDevMode) {
                            Log.i(TAG, "initLocation or currentLocation are null, waiting for next GPS update...")
                        }
                        setGPSUpdate(mInterval, 10)
                    }
                }
                "BroadcastBeaconUpdate"-> {
                    if (mDevMode) {
                        Log.i(TAG, "------- New beacon update -------")
                    }
                    // The first beacon result clears the wait set by startBeaconUpdate, and fences
                    // are evaluated again only if a fence list has been loaded.
                    if (!mBeaconFirstScan) {
                        mBeaconFirstScan = true
                    }
                    if (SolbedexDataManager.getInstance().getFences() != null) {
                            runBlocking {
                                handleFences()
                            }
                    }
                }
                "BroadcastInitLocation"-> {
                    val location: Location? = SolbedexDataManager.getInstance().getInitLocation()
                    if (location != null ) {
                        if (mDevMode) {
                            Log.i(TAG, "------- New INIT location = " + location.latitude + ", " + location.longitude + " -------")
                        }
                        // A new init point fetches every fence within GEO_RADIUS, 10 km, around
                        // it.
                        getFences(location, GEO_RADIUS)
                    } else {
                        if (mDevMode) {
                            Log.i(TAG, "initLocation or currentLocation are null, waiting for next GPS update...")
                        }
                        setGPSUpdate(mInterval, 8)
                    }
                }
                "SOLBEDEX_NEW_INSTANCE_ID"-> {
                    if (mDevMode) {
                        Log.i(TAG, "------- New instance id -------")
                    }
                    val instanceId = SolbedexSettingsManager.getInstance(mCtx).getInstanceId()
                    Log.d(TAG, "Instance ID: $instanceId")
                    val installId = SolbedexSettingsManager.getInstance(mCtx).getInstallID()
                    // The instance ID is sent only once an install ID exists; a negative value
                    // means the install request has not succeeded yet.
                    if (installId >= 0) {
                        updateInstanceId(instanceId, installId)
                    }
                }
            }
        }
    }



}
