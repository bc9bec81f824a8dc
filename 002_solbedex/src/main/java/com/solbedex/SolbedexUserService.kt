package com.solbedex

import android.app.Notification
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
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

abstract class SolbedexUserService : Service(){

    private var foreground = true
    private val timer = Timer()

    private val channelId = "Solbedex update location"

    @Keep
    companion object {
        const val ACTION_SERVICE = "service_state"
        const val ACTION_FOREGROUND = "foreground_state"
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    abstract val notificationSmallIconId: Int?

    abstract val notificationIntent: Intent?

    abstract val notificationTitle: String?

    private fun createForegroundNotification() {
        // All three abstract values must be non-null, otherwise no notification is posted and the
        // service is not promoted to the foreground.
        if (notificationSmallIconId != null && notificationIntent != null && notificationTitle != null) {
            createNotificationChannel()

            val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
            val smallIcon = notificationSmallIconId

            smallIcon?.let {
                val notification: Notification = NotificationCompat.Builder(this, channelId)
                        .setContentTitle(notificationTitle)
                        .setSmallIcon(it)
                        .setContentIntent(pendingIntent)
                        .build()

                startForeground(createNotificationId(), notification)
            }
        }
    }

    private fun createNotificationId() : Int{
        // Truncating the epoch millis to Int can wrap to a negative or zero value; the id only has
        // to differ between calls, not be meaningful.
        return System.currentTimeMillis().toInt()
    }


    override fun onCreate() {
        super.onCreate()
        var filter = IntentFilter()
        filter.addAction("BroadcastInitLocation")
        filter.addAction("SOLBEDEX_NEW_DISTANCE")
        filter.addAction("SOLBEDEX_BEACON_SCAN")
        filter.addAction("SOLBEDEX_NEW_FENCE_LIST")
        filter.addAction("SolbedexActionData")
        filter.addAction("SolbedexActionBasic")
        // The receiver is registered on the application context, so onDestroy must unregister it
        // through the same context.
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
        when (intent?.action) {
            // An intent with any other action, or a null intent on a sticky restart, keeps the
            // previous foreground flag.
            ACTION_SERVICE -> foreground = false
            ACTION_FOREGROUND -> foreground = true
        }
        // Below API 26 nothing is posted or removed; the foreground state is only applied on O and
        // above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (foreground) createForegroundNotification() else stopForeground(true)
        }
        return Service.START_STICKY
    }

    override fun onDestroy() {
        // Each cleanup step is guarded on its own so a failure in one does not skip the other or
        // super.onDestroy.
        try {
            timer.cancel()
        } catch (e: Exception) {
        }
        try {
            applicationContext.unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    private fun createNotificationChannel(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val notificationChannel = NotificationChannel(
                    channelId,
                    "Location service",
                    NotificationManager.IMPORTANCE_MIN
            )

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

    private val receiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without an action are ignored.
            when (intent.action ?: return) {
                "BroadcastInitLocation"-> {
                    val initLocation = SolbedexDataManager.getInstance().initLocation
                    if(initLocation != null) {
                        newInitLocation(initLocation)
                    }
                }

                "SOLBEDEX_NEW_DISTANCE" ->{
                    var distance = intent.extras?.getString("distance")
                    // getBoolean returns false when the key is absent, so inside is only null when
                    // there are no extras at all.
                    var inside= intent.extras?.getBoolean("inside")

                    if(distance != null && inside != null) {
                        newDistance(distance, inside)
                    }
                }

                "SOLBEDEX_BEACON_SCAN" ->{
                    var scanning = intent.extras?.getBoolean("scanning")

                    if(scanning != null) {
                        beaconScan(scanning)
                    }
                }

                "SOLBEDEX_NEW_FENCE_LIST" ->{
                    val list = intent.extras?.getParcelableArrayList<SolbedexFenceView>("fences")

                    if(list != null){
                        newFenceList(list)
                    }
                }

                "SolbedexActionData" -> run {
                    // A missing extra ends just this branch; a payload of another type makes the
                    // cast throw.
                    val data = intent.getSerializableExtra("SolbedexActionDataContent") ?: return@run
                    solbedexActionData(data as SolbedexActionData)
                }

                "SolbedexActionBasic" -> run {
                    val basic = intent.getSerializableExtra("SolbedexActionBasicContent") ?: return@run
                    solbedexActionBasic(basic as SolbedexActionBasic)
                }
            }
        }
    }

    abstract fun newInitLocation(location : Location)

    abstract fun newDistance(distance : String, inside : Boolean)

    abstract fun beaconScan(scanning : Boolean)

    abstract fun newFenceList(fences : ArrayList<SolbedexFenceView>)

    abstract fun solbedexActionData(solbedexActionData : SolbedexActionData)

    abstract fun solbedexActionBasic(solbedexActionBasic : SolbedexActionBasic)

}
