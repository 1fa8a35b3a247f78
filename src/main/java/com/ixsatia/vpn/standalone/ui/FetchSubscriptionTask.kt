/*
 * Turns the subscription input into profiles and passes them to AddFetchedProfilesTask.
 * SubscriptionManager.processInput runs in the caller's coroutine context. The code then switches
 * to the main dispatcher for every state change and toast.
 */
package com.ixsatia.vpn.standalone.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsatia.vpn.standalone.vpn.SubscriptionManager
import com.ixsatia.vpn.standalone.vpn.VpnProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FetchSubscriptionTask(
    private val subInputUrl: MutableState<String>,
    private val profiles: SnapshotStateList<VpnProfile>,
    private val vpnPrefs: SharedPreferences,
    private val context: Context,
    private val isFetching: MutableState<Boolean>,
    private val selectedProfileId: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // The input is read once, so edits made during the fetch do not change what gets
        // processed.
        val input = subInputUrl.value
        // AddFetchedProfilesTask reports an empty list here as a load error or a bad link format.
        val newProfiles = SubscriptionManager.processInput(input)
        // UI state and toasts must be touched on the main thread
        withContext(Dispatchers.Main) {
            AddFetchedProfilesTask(
                newProfiles,
                profiles,
                vpnPrefs,
                context,
                isFetching,
                selectedProfileId,
                subInputUrl,
            )()
        }
    }
}
