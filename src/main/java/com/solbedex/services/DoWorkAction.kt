/*
 * Runs one pass of the service's periodic work, sharing state through fields on the service. It
 * starts the lock worker, builds a Retrofit client and registers a broadcast receiver, then runs
 * the service's init and onStart and waits for both that and the lock job. After that it queues
 * SolbedexService again one minute later, unregisters the receiver and cancels GPS, beacon and
 * dwell timer updates.
 */
package com.solbedex.services

import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.solbedex.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class DoWorkAction(private val service: SolbedexService) {
    suspend fun run() {
        // The job is kept on the service so this pass can join it before queueing the next run.
        service.lockWorkerJob = service.lockWorker()

        // Debug builds log full request and response bodies; other builds log nothing.
        val logging = if (BuildConfig.DEBUG) {
            HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
        } else {
            HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
        }

        val httpClientSpec = OkHttpClient.Builder()
            .readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(service.URL)
            .client(httpClientSpec)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        service.mRetrofit = retrofit

        // The flag prevents registering a second receiver; it is cleared again at the end of this
        // pass.
        if (!service.isRegisterReceiver) {
            service.workBroadcastReceiver = service.WorkReceiver()
            ContextCompat.registerReceiver(
                service.applicationContext,
                service.workBroadcastReceiver,
                IntentFilter().apply {
                    addAction("BroadcastInitLocation")
                    addAction("BroadcastCurrentLocation")
                    addAction("BroadcastBeaconUpdate")
                    addAction("SOLBEDEX_NEW_INSTANCE_ID")
                    addAction("SOLBEDEX_UPDATE_FENCES")
                },
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            service.isRegisterReceiver = true
        }

        service.checkRecognitionStatus()
        service.init()

        // Run onStart on the IO dispatcher and wait for it
        val startDeferred = GlobalScope.async(Dispatchers.IO) { service.onStart() }
        startDeferred.await()

        // With no lock job stored, the safe call skips the wait.
        service.lockWorkerJob?.join()

        // Requeue self
        val work = OneTimeWorkRequest.Builder(SolbedexService::class.java)
            .addTag("solbedex_worker")
            .setInitialDelay(1, TimeUnit.MINUTES)
            .build()

        // REPLACE means only one pending "solbedex_worker" run exists; each run schedules the next
        // one a minute later.
        WorkManager.getInstance(service.applicationContext)
            .enqueueUniqueWork(
                "solbedex_worker",
                ExistingWorkPolicy.REPLACE,
                work
            )

        // The flag check matters because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (service.isRegisterReceiver) {
            service.workBroadcastReceiver?.let { service.applicationContext.unregisterReceiver(it) }
            service.isRegisterReceiver = false
        }

        service.cancelGPSUpdate()
        service.cancelBeaconUpdate()
        service.mDwellTimer?.cancel()
    }
}
