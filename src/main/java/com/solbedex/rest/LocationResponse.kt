package com.solbedex.rest

/**
 * A fence around the requested position, with this install's state in it. location is WKT
 * (null where the backend has no shape); uuid is set only for beacon fences.
 */
class LocationResponse(
    val id: Long,
    val name: String,
    val type: String,
    val location: String?,
    val radius: Float,
    val uuid: String?,
    val major: Int,
    val minor: Int,
    val proximity: String?,
    val timeZone: String?,
    val inside: Boolean,
    val dwelledSeconds: Int,
    val events: List<LocationEventResponse>
)

/**
 * An event of a fence; cooldownCurrent counts the seconds of a running cooldown, -1 when none.
 */
class LocationEventResponse(
    val id: Long,
    val type: String,
    val dwellWindow: Int,
    val cooldownPeriod: Int,
    val cooldownCurrent: Int
)
