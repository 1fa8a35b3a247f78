/*
 * Applies the result of a subscription fetch to the shared Compose state. It always ends the
 * fetching flag. On success it appends the new profiles, selects the first one, saves both and
 * clears the input; on failure it shows an error toast.
 */
package com.ixsatia.vpn.standalone.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsatia.vpn.standalone.vpn.VpnProfile

internal class AddFetchedProfilesTask(
    private val newProfiles: List<VpnProfile>,
    private val profiles: SnapshotStateList<VpnProfile>,
    private val vpnPrefs: SharedPreferences,
    private val context: Context,
    private val isFetching: MutableState<Boolean>,
    private val selectedProfileId: MutableState<String?>,
    private val subInputUrl: MutableState<String>,
) {
    operator fun invoke() {
        // Cleared first so the loading state ends on both success and failure.
        isFetching.value = false

        if (newProfiles.isNotEmpty()) {
            profiles.addAll(newProfiles)
            selectedProfileId.value = newProfiles.first().id
            // Saved under the same key that SelectProfileAction writes, so the new selection is
            // kept across restarts.
            vpnPrefs.edit().putString("selected_profile_id", selectedProfileId.value).apply()
            saveProfilesLocally(profiles, vpnPrefs)
            // The input is cleared only on success, so a link that failed stays in the field for
            // editing.
            subInputUrl.value = ""
            Toast.makeText(context, "✅ Добавлено узлов: ${newProfiles.size}", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "❌ Ошибка загрузки или неверный формат ссылки", Toast.LENGTH_LONG).show()
        }
    }
}
