/*
 * Geometry helpers for offline fence checks. calculateDistance gives a haversine distance in
 * metres between two geometries and makes it negative when isInside reports that they are inside.
 * proximityLessOrEquals ranks proximity words. crossingLines is a plain intersection test.
 */
package com.solbedex.offline_mode

import com.solbedex.classes.SolbedexDistanceOp
import com.vividsolutions.jts.geom.Geometry
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeoMath {

    /**
     * Equatorial radius of the earth in metres, so distances come out in metres.
     */
    val EARTH_RADIUS = 6378137.0

    fun calculateDistance(geometry1: Geometry?, geometry2: Geometry?): Double {
        // Stays Double.MAX_VALUE when either geometry is null.
        var distanse = Double.MAX_VALUE

        if (geometry1 == null || geometry2 == null) {
            val vars = HashMap<String, String>()
            if (geometry1 == null) {
                vars["geometry1"] = "null"
            }
            if (geometry2 == null) {
                vars["geometry2"] = "null"
            }
        } else {
            // Fix 180 degree error
            for (i in 0 until geometry1.coordinates.size) {
                if (geometry1.coordinates[i].x > 180) {
                    geometry1.coordinates[i].x -= 360.0
                }
                if (geometry1.coordinates[i].y > 180) {
                    geometry1.coordinates[i].y -= 360.0
                }
                if (geometry1.coordinates[i].x < -180) {
                    geometry1.coordinates[i].x += 360.0
                }
                if (geometry1.coordinates[i].y < -180) {
                    geometry1.coordinates[i].y += 360.0
                }
            }

            val coord1 = SolbedexDistanceOp.nearestPoints(geometry1, geometry2)[0]
            val coord2 = geometry2.coordinate
            val inside = SolbedexDistanceOp.isInside(geometry1, geometry2)

            // convert to radians
            val d2r = 0.017453292519943295769236907684886
            // Haversine: a 0.001 degree latitude difference gives c ≈ 1.745e-5 rad, and
            // EARTH_RADIUS * c ≈ 111.3 m.
            val dlong = (coord2.x - coord1.x) * d2r
            val dlat = (coord2.y - coord1.y) * d2r
            val a = sin(dlat / 2.0).pow(2.0) + cos(coord1.y * d2r) * cos(coord2.y * d2r) * sin(dlong / 2.0).pow(2.0)
            val c = 2.0 * atan2(sqrt(a), sqrt(1 - a))
            distanse = EARTH_RADIUS * c

            if (inside) {
                distanse = -distanse
            }
        }
        return distanse
    }


    fun proximityLessOrEquals(proximity1: String, proximity2: String): Boolean {
        val proxMap = HashMap<String, Int>()
        proxMap["immediate"] = 0
        proxMap["near"] = 1
        proxMap["far"] = 2
        proxMap["unknown"] = 3
        // Lower rank means closer, so "near" against "far" gives 1 <= 2, true; a string outside
        // the four keys throws.
        return proxMap[proximity1]!! <= proxMap[proximity2]!!
    }

    fun crossingLines(geometry1: Geometry, geometry2: Geometry): Boolean {
        return geometry1.intersects(geometry2)
    }
}
