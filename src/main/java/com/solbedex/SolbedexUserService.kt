/*
 * An abstract started service that turns broadcasts from the location and fence code into calls to
 * the abstract callbacks its subclass implements. onCreate registers one non-exported receiver for
 * six action strings and arms a one-shot timer that enqueues the unique worker. onDestroy cancels
 * that timer and unregisters the receiver. Each onStartCommand may switch isForegroundState, which
 * persists between start commands and decides whether a foreground notification is posted or
 * removed. The init-location broadcast carries no payload; the receiver reads the location back
 * from SolbedexDataManager, which GpsManagerSchedulerService fills just before it sends that
 * broadcast.
 */
package com.solbedex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.os.IBinder
import androidx.annotation.Keep
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.classes.SolbedexActionData
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.services.SolbedexService
import java.util.Timer
import java.util.TimerTask

/**
 * A null from any of the three notification getters makes createForegroundNotification return
 * without posting anything.
 */
abstract class SolbedexUserService : Service() {
    abstract fun getNotificationIntent():        Intent?
    abstract fun getNotificationTitle():         String?
    abstract fun getNotificationSmallIconId():   Int?

    abstract fun newInitLocation(location: Location)
    /**
     * Called only when the broadcast has extras holding a "distance" string; when extras exist, a
     * missing "inside" key reads as false.
     */
    abstract fun newDistance(distance: String, inside: Boolean)
    /**
     * When extras exist, a missing "scanning" key reads as false, so only a broadcast without
     * extras is skipped.
     */
    abstract fun beaconScan(scanning: Boolean)
    abstract fun newFenceList(fences: ArrayList<SolbedexFenceView>)
    abstract fun solbedexActionData(solbedexActionData: SolbedexActionData)
    abstract fun solbedexActionBasic(solbedexActionBasic: SolbedexActionBasic)

    /**
     * Starts true, so a start intent with a null or unknown action still posts the notification. A
     * service recreated under START_STICKY gets a new instance with this default.
     */
    private var isForegroundState: Boolean = true
    /**
     * Created once per instance, and onDestroy cancels it, so a service destroyed within five
     * minutes never enqueues the worker.
     */
    private val timer = Timer()

    @Keep
    companion object {
        const val ACTION_FOREGROUND = "foreground_state"
        const val ACTION_SERVICE    = "service_state"
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? { return null }

    override fun onCreate() {
        super.onCreate()

        val filter = IntentFilter()
        filter.addAction("BroadcastInitLocation")
        filter.addAction("SOLBEDEX_NEW_DISTANCE")
        filter.addAction("SOLBEDEX_BEACON_SCAN")
        filter.addAction("SOLBEDEX_NEW_FENCE_LIST")
        filter.addAction("SolbedexActionData")
        filter.addAction("SolbedexActionBasic")
        // Registered on the application context, so onDestroy must unregister it from that same
        // context. RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
        ContextCompat.registerReceiver(applicationContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Enqueues the Solbedex worker once, five minutes after the service is created
        val task = object : TimerTask() {
            override fun run() {
                val request = OneTimeWorkRequest.Builder(SolbedexService::class.java).addTag(SolbedexService::class.java.name).build()
                WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                        "solbedex_worker",
                        ExistingWorkPolicy.KEEP,
                        request)
            }
        }
        // The delay is 5 * 60 * 1000 = 300000 ms, and the timer runs the task once; KEEP leaves an
        // already enqueued "solbedex_worker" in place instead of adding a second one.
        timer.schedule(task, 5 * 60 * 1000L)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, including a null intent, keeps the previous state.
        when (intent?.action) {
            ACTION_FOREGROUND -> isForegroundState = true
            ACTION_SERVICE -> isForegroundState = false
        }

        // Below API 26 the foreground state is stored but has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isForegroundState) {
                createForegroundNotification()
            } else {
                // Passing true also removes the notification that startForeground posted.
                stopForeground(true)
            }
        }
        return START_STICKY
    }

    private fun createForegroundNotification() {
        if (getNotificationSmallIconId() == null || getNotificationIntent() == null || getNotificationTitle() == null) {
            return
        }

        createNotificationChannel()

        val notificationIntent = getNotificationIntent()
        // Request code 0 with FLAG_IMMUTABLE, so the intent's extras cannot be changed by whoever
        // fires it.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        val notificationSmallIconId = getNotificationSmallIconId()
        if (notificationSmallIconId != null) {
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNotificationTitle())
                .setSmallIcon(notificationSmallIconId)
                .setContentIntent(pendingIntent)
                .build()

            startForeground(createNotificationId(), notification)
        }
    }

    private fun createNotificationId(): Int {
        val now = System.currentTimeMillis()
        // Keeps only the low 32 bits of the millisecond clock, so ids differ between calls and can
        // be negative.
        return now.toInt()
    }

    override fun onDestroy() {
        // Each step has its own catch, so a failure in one still lets the other run and
        // super.onDestroy is always reached.
        try {
            timer.cancel()
        } catch (e: Exception) {}
        try {
            // Throws if the receiver is not registered; the empty catch covers that.
            applicationContext.unregisterReceiver(receiver)
        } catch (e: Exception) {}
        super.onDestroy()
    }

    private val CHANNEL_ID = "Solbedex update location"
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every foreground start. Creating a channel whose id already exists does not
            // change the importance it already has.
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Location service",
                NotificationManager.IMPORTANCE_MIN
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Initialised when the instance is built, so it already exists when onCreate registers it.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action ?: return

            when (action) {
                "BroadcastInitLocation" -> {
                    val location = SolbedexDataManager.getInstance().initLocation
                    if (location != null) {
                        newInitLocation(location)
                    }
                }

                "SOLBEDEX_NEW_DISTANCE" -> {
                    val distance = intent.extras?.getString("distance")
                    val inside = intent.extras?.getBoolean("inside")
                    if (distance != null && inside != null) {
                        newDistance(distance, inside)
                    }
                }

                "SOLBEDEX_BEACON_SCAN" -> {
                    val scanning = intent.extras?.getBoolean("scanning")
                    if (scanning != null) {
                        beaconScan(scanning)
                    }
                }

                "SOLBEDEX_NEW_FENCE_LIST" -> {
                    // Unparcelling can throw if the payload does not match SolbedexFenceView. The
                    // exception is logged and the list is dropped.
                    try {
                        val fences = intent.extras?.getParcelableArrayList<SolbedexFenceView>("fences")
                        if (fences != null) {
                            newFenceList(fences)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "SolbedexActionData" -> {
                    // The cast is outside any try, so a Serializable of another type throws
                    // ClassCastException inside onReceive.
                    val action = intent.getSerializableExtra("SolbedexActionDataContent")

                    if (action != null) {
                        solbedexActionData(action as SolbedexActionData)
                    }
                }

                "SolbedexActionBasic" -> {
                    val action = intent.getSerializableExtra("SolbedexActionBasicContent")
                    if (action != null) {
                        solbedexActionBasic(action as SolbedexActionBasic)
                    }
                }
            }
        }
    }
}
