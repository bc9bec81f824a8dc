/*
 * Handles the reply to the install-ID request. A non-null body stores the returned id in settings,
 * clears attempts and starts tracking. A null body sends an exception report, and a failed call
 * does not. Either way, it then waits the service's retry interval and calls getInstallID again
 * with the same key and instance id. This repeats until a body arrives.
 */
package com.solbedex.services

import android.util.Log

import com.solbedex.managers.ExceptionManager
import com.solbedex.managers.SolbedexSettingsManager
import com.solbedex.rest.GetInstallIDResponse

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * appKey and instanceId are kept only so that each retry can repeat the same request.
 */
internal class SolbedexServiceGetInstallIdCallback(
    private val service: SolbedexService,
    private val appKey: String,
    private val instanceId: String
) : Callback<GetInstallIDResponse> {

    override fun onResponse(call: Call<GetInstallIDResponse>, response: Response<GetInstallIDResponse>) {
        if (service.mDevMode) {
            Log.d(service.TAG, "Response body:$response")
            Log.d(service.TAG, "Response.isSuccessful().:" + response.isSuccessful)
        }
        // The first dev-mode log prints the Response object itself, not its decoded body.
        if (response.body() != null) {
            val decodedResponse = response.body()
            if (service.mDevMode) {
                Log.i(service.TAG, "Getting Install ID has succeeded!")
                Log.d(service.TAG, "" + decodedResponse!!.id)
            }
            service.clearAttempts()

            // Saving Installation ID for further purpose
            // The ID must be saved before tracking starts.
            SolbedexSettingsManager.getInstance(service.mCtx).installID = decodedResponse!!.id
            service.initTracking()
        } else {
            // responce body is null.
            if (service.mDevMode) Log.i(service.TAG, "Wrong Install ID!")

            // Sending Exception
            ExceptionManager.sendException(service.mCtx, service.mRetrofit, NullPointerException("responce.body is null"), HashMap<String, String>())

            // Retry to get Install ID
            val retry_interval = service.getAttemptRetryInverval()
            if (service.mDevMode) Log.i(
                service.TAG,
                "Getting Install ID after $retry_interval seconds"
            )
            GlobalScope.async {
                // The interval is in seconds and is converted to milliseconds here: an interval of
                // 5 gives a delay of 5000 ms.
                delay((retry_interval * 1000).toLong())
                service.getInstallID(appKey, instanceId)
            }
        }
    }

    override fun onFailure(call: Call<GetInstallIDResponse>, t: Throwable) {
        if (service.mDevMode) {
            Log.i(service.TAG, "Getting Install ID has failed!")
        }

        // Retry to get Installation ID
        val retry_interval = service.getAttemptRetryInverval()
        if (service.mDevMode) Log.i(service.TAG, "Getting Install ID after $retry_interval seconds")
        GlobalScope.async {
            delay((retry_interval * 1000).toLong())
            service.getInstallID(appKey, instanceId)
        }
    }
}
