/*
 * Draws one row of a lazy list of VPN profiles. invoke takes the profile at the given index and
 * compares its id with selectedProfileId to choose selected or unselected colours. A tap on the
 * card runs SelectProfileAction, and the icon button runs DeleteProfileAction. Both actions get
 * the same selectedProfileId state and vpnPrefs, and the delete action also gets profiles.
 * selectedProfileId is a MutableState read during composition, so a change to it redraws the rows
 * and moves the highlight.
 */
package com.ixsatia.vpn.standalone.ui

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsatia.vpn.standalone.vpn.VpnProfile

/**
 * Holds what every row needs: invoke indexes items, and only the delete action gets profiles.
 */
internal class ItemsContent(
    private val items: List<VpnProfile>,
    private val selectedProfileId: MutableState<String?>,
    private val vpnPrefs: SharedPreferences,
    private val profiles: SnapshotStateList<VpnProfile>,
) {
    // One selectable card per profile, with a button that deletes it.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the list lookup throws.
        val profile = items[index]
        // This one flag picks the background, border and name colours below.
        val isSelected = profile.id == selectedProfileId.value
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp, 4.dp)
                .clickable(
                    onClick = SelectProfileAction(profile, vpnPrefs, selectedProfileId),
                ),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) Color(0xFF002200) else Color(0xFF111111),
            ),
            border = BorderStroke(1.dp, if (isSelected) Color(0xFF00FF00) else Color.DarkGray),
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name all the leftover width, which keeps the delete button
                // at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = profile.name,
                        color = if (isSelected) Color(0xFF00FF00) else Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                IconButton(
                    onClick = DeleteProfileAction(profiles, profile, selectedProfileId, vpnPrefs),
                ) {
                    VpnModuleSingletons.deleteProfileIcon()
                }
            }
        }
    }
}
