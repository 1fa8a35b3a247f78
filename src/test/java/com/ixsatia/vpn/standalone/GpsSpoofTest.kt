package com.ixsatia.vpn.standalone

import android.location.LocationManager
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GpsSpoofTest : AppHarness() {
    @Test
    fun spoofStartsDriftsAndStopsFromGeoTab() {
        val locations = app.getSystemService(LocationManager::class.java)!!
        fun last() = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!
        startApp()
        click("GEO-GPS")
        for ((lat, lng) in listOf(55.7558 to 37.6173, -33.8688 to 151.2093)) {
            type("$lat, $lng")
            click("АКТИВИРОВАТЬ СПУФИНГ")
            assertTrue(shows("ВЫКЛЮЧИТЬ СПУФИНГ") && locations.isProviderEnabled(LocationManager.GPS_PROVIDER))
            pump()
            val first = last()
            compose.mainClock.advanceTimeBy(2000)
            val drifted = last()
            for (point in listOf(first, drifted)) assertTrue(abs(point.latitude - lat) < 0.001 && abs(point.longitude - lng) < 0.001)
            assertNotEquals(first.latitude, drifted.latitude, 0.0)

            click("ВЫКЛЮЧИТЬ СПУФИНГ")
            assertFalse(locations.isProviderEnabled(LocationManager.GPS_PROVIDER))
            val stopped = last().latitude
            compose.mainClock.advanceTimeBy(2000)
            assertEquals(stopped, last().latitude, 0.0)
            assertTrue(shows("АКТИВИРОВАТЬ СПУФИНГ"))
        }
        for (bad in listOf("55.7", "north, east")) {
            type(bad)
            click("АКТИВИРОВАТЬ СПУФИНГ")
            assertTrue(shows("АКТИВИРОВАТЬ СПУФИНГ") && !locations.isProviderEnabled(LocationManager.GPS_PROVIDER))
        }
    }
}
