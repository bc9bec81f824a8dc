/*
 * Retrofit interface for the backend with five calls: register an install, update its instance id,
 * fetch fences around a position, post an observation and post an exception report. Each method
 * returns a Retrofit Call, which sends nothing until it is executed or enqueued.
 */
package com.solbedex.rest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The backend's calls; each takes its path as the first argument, relative to the base URL.
 */
interface IServerRequests {
    @POST
    fun getInstallId(@Url url: String, @Body request: GetInstallIDRequest): Call<GetInstallIDResponse>

    @PUT
    fun updateInstanceId(@Url url: String, @Body request: UpdateInstanceIDRequest): Call<GetInstallIDResponse>

    /**
     * Sends installId, lat, lon and radius as query parameters and reads the fences back as an
     * array.
     */
    @GET
    fun getLocations(
        @Url url: String,
        @Query("installId") installId: Long,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("radius") radius: Int
    ): Call<Array<LocationResponse>>

    @POST
    fun sendObservation(@Url url: String, @Body request: ObservationRequest): Call<ObservationResponse>

    /**
     * The reply body is not mapped to any type.
     */
    @POST
    fun sendException(@Url url: String, @Body request: ExceptionRequest): Call<Any>
}
