/*
 * Removes one profile from the shared list. If that profile was selected, the selection moves to
 * the first remaining profile. The updated list is then saved.
 */
package com.ixsatia.vpn.standalone.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsatia.vpn.standalone.vpn.VpnProfile

internal class DeleteProfileAction(
    private val profiles: SnapshotStateList<VpnProfile>,
    private val profile: VpnProfile,
    private val selectedProfileId: MutableState<String?>,
    private val vpnPrefs: SharedPreferences,
) : () -> Unit {

    override fun invoke() {
        profiles.remove(profile)
        if (selectedProfileId.value == profile.id) {
            // This is null when the list is now empty, so nothing stays selected.
            selectedProfileId.value = profiles.firstOrNull()?.id
        }
        saveProfilesLocally(profiles, vpnPrefs)
    }
}
