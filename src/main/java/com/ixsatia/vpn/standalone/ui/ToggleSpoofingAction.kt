/*
 * Turns location spoofing on or off. When active, it stops spoofing and clears the flag. Otherwise
 * it parses the coordinate text and starts spoofing, and the flag records whether the start
 * succeeded.
 */
package com.ixsatia.vpn.standalone.ui

import androidx.compose.runtime.MutableState
import com.ixsatia.vpn.standalone.location.LocationSpoofer
import kotlinx.coroutines.CoroutineScope

internal class ToggleSpoofingAction(
    private val locationSpoofer: LocationSpoofer,
    private val scope: CoroutineScope,
    private val isSpoofingActive: MutableState<Boolean>,
    private val spoofCoords: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        if (isSpoofingActive.value) {
            locationSpoofer.stopSpoofing()
            isSpoofingActive.value = false
            return
        }

        // Coordinates are entered as "lat,lng"
        val coordsParts = spoofCoords.value.split(",")
        val lat = coordsParts.getOrNull(0)?.trim()?.toDoubleOrNull()
        val lng = coordsParts.getOrNull(1)?.trim()?.toDoubleOrNull()

        // Input such as "55.75, 37.62" yields both values, and any third part is ignored. Input
        // like "55.75" or "abc,1" leaves one value null, so nothing happens and the flag stays
        // false.
        if (lat != null && lng != null) {
            val success = locationSpoofer.startSpoofing(lat, lng, scope)
            isSpoofingActive.value = success
        }
    }
}
