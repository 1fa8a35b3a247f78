/*
 * Marks one profile as selected in Compose state and saves its id under the same
 * "selected_profile_id" key that AddFetchedProfilesTask writes.
 */
package com.ixsatia.vpn.standalone.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.ixsatia.vpn.standalone.vpn.VpnProfile

internal class SelectProfileAction(
    private val profile: VpnProfile,
    private val vpnPrefs: SharedPreferences,
    private val selectedProfileId: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        selectedProfileId.value = profile.id
        vpnPrefs.edit().putString("selected_profile_id", selectedProfileId.value).apply()
    }
}
