/*
 * Device location for the weather line: the freshest last-known fix of the enabled providers (no
 * live request, so it never waits on a GPS fix), with the city name from Geocoder when it has one.
 * Without a location permission, or without any fix, it answers null and the caller falls back to
 * IP geolocation.
 */
package online.rendatra.hub.core.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import java.util.Locale

object LocationHelper {

    data class DeviceLocation(val latitude: Double, val longitude: Double, val cityName: String?)

    fun hasLocationPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @Suppress("MissingPermission", "DEPRECATION")
    suspend fun getCurrentLocation(context: Context): DeviceLocation? {
        if (!hasLocationPermission(context)) return null
        return try {
            val manager = context.getSystemService(LocationManager::class.java) ?: return null
            val fix = manager.getProviders(true)
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time } ?: return null
            val city = runCatching {
                if (!Geocoder.isPresent()) null
                else Geocoder(context, Locale.CHINA).getFromLocation(fix.latitude, fix.longitude, 1)
                    ?.firstOrNull()?.let { it.locality ?: it.subAdminArea ?: it.adminArea }
            }.getOrNull()
            DeviceLocation(fix.latitude, fix.longitude, city)
        } catch (e: Exception) {
            null
        }
    }
}
