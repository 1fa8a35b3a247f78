package com.ixsatia.vpn.standalone.location

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Mock GPS provider: reports the given point with a small random drift once a second until
 * stopped. The system refuses it (SecurityException) unless the app is the chosen mock location app.
 */
class LocationSpoofer(context: Context, private val onLog: (String) -> Unit) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val provider = LocationManager.GPS_PROVIDER
    private var spoofJob: Job? = null

    @Suppress("DEPRECATION")
    fun startSpoofing(lat: Double, lng: Double, scope: CoroutineScope): Boolean {
        return try {
            locationManager.addTestProvider(provider, false, true, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
            locationManager.setTestProviderEnabled(provider, true)
            spoofJob?.cancel()
            spoofJob = scope.launch {
                val random = Random()
                while (isActive) {
                    // Drift of up to about 5 m around the point
                    val location = Location(provider).apply {
                        latitude = lat + (random.nextDouble() - 0.5) * 0.0001
                        longitude = lng + (random.nextDouble() - 0.5) * 0.0001
                        accuracy = 3f + random.nextFloat() * 2f
                        time = System.currentTimeMillis()
                        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    }
                    locationManager.setTestProviderLocation(provider, location)
                    delay(1000)
                }
            }
            onLog("[\u001B[36mGPS\u001B[0m] Спуфинг активен: $lat, $lng")
            true
        } catch (e: SecurityException) {
            onLog("[\u001B[31mERROR\u001B[0m] Mock Location запрещен системой: ${e.message}")
            false
        }
    }

    fun stopSpoofing() {
        spoofJob?.cancel()
        spoofJob = null
        try { locationManager.removeTestProvider(provider) } catch (e: Exception) {}
        onLog("[\u001B[36mGPS\u001B[0m] Спуфинг остановлен.")
    }
}
