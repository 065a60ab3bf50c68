package fold.core

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Geodesy primitives. */
object Geo {
    const val EARTH_RADIUS = 6_371_008.8
    private const val DEG = Math.PI / 180.0

    /** Haversine distance in meters. */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = (lat2 - lat1) * DEG
        val dLon = (lon2 - lon1) * DEG
        val a = sin(dLat / 2).let { it * it } +
                cos(lat1 * DEG) * cos(lat2 * DEG) * sin(dLon / 2).let { it * it }
        // Capping at 1 keeps asin in its domain when rounding pushes sqrt(a) slightly above 1.
        return 2 * EARTH_RADIUS * asin(min(1.0, sqrt(a)))
    }

    /** Equirectangular approximation of the distance in meters. */
    fun fastDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Longitude is scaled by the cosine of the mean latitude. This works well only over short
        // distances.
        val x = (lon2 - lon1) * DEG * cos((lat1 + lat2) * 0.5 * DEG)
        val y = (lat2 - lat1) * DEG
        return EARTH_RADIUS * sqrt(x * x + y * y)
    }

    /** Initial bearing from point 1 to point 2, degrees clockwise from north [0,360). */
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val y1 = lat1 * DEG; val y2 = lat2 * DEG
        val dl = (lon2 - lon1) * DEG
        val yy = sin(dl) * cos(y2)
        val xx = cos(y1) * sin(y2) - sin(y1) * cos(y2) * cos(dl)
        // atan2 yields -180..180. Adding 360 and taking the remainder maps this into [0, 360).
        return (atan2(yy, xx) / DEG + 360.0) % 360.0
    }

    /** Destination point given start, bearing (deg), and distance (m). */
    fun destination(lat: Double, lon: Double, bearing: Double, distance: Double): DoubleArray {
        val d = distance / EARTH_RADIUS
        val brng = bearing * DEG
        val y1 = lat * DEG
        val y2 = asin(sin(y1) * cos(d) + cos(y1) * sin(d) * cos(brng))
        val x2 = (lon * DEG) + atan2(sin(brng) * sin(d) * cos(y1), cos(d) - sin(y1) * sin(y2))
        // This wraps longitude into [-180, 180). For example, 190 becomes (730 % 360) - 180 =
        // -170.
        return doubleArrayOf(y2 / DEG, ((x2 / DEG + 540.0) % 360.0) - 180.0)
    }

    /** Project point (pLat,pLon) onto segment A-B in local meter-equirect plane.
     *  Returns [t (0..1 clamped), perpDistanceMeters, projLat, projLon]. */
    fun projectOnSegment(
        pLat: Double, pLon: Double,
        aLat: Double, aLon: Double,
        bLat: Double, bLon: Double,
        out: DoubleArray
    ) {
        // All three points use the fix's latitude cosine. Distances stay in degrees until they are
        // converted to meters below.
        val cosLat = cos(pLat * DEG)
        val ax = aLon * cosLat; val ay = aLat
        val bx = bLon * cosLat; val by = bLat
        val px = pLon * cosLat; val py = pLat
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment projects onto A.
        val t = if (len2 == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val qx = ax + t * dx; val qy = ay + t * dy
        val ddx = px - qx; val ddy = py - qy
        val d = sqrt(ddx * ddx + ddy * ddy) * DEG * EARTH_RADIUS // back to meters
        out[0] = t; out[1] = d; out[2] = qy; out[3] = qx / cosLat
    }

    /** Signed turn angle in degrees from inbound bearing a to outbound b.
     *  Negative = left, positive = right, magnitude 0..180. */
    fun turnAngle(inBearing: Double, outBearing: Double): Double {
        // Kotlin's % keeps the dividend's sign, giving a result in (-360, 360). This is folded
        // into (-180, 180]. For example, 350 → 10 gives -340, then +20, a right turn.
        var a = (outBearing - inBearing) % 360.0
        if (a > 180) a -= 360
        if (a <= -180) a += 360
        return a
    }
}
