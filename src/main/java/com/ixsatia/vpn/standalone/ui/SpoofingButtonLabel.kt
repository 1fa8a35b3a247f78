/*
 * Draws the text of the spoofing toggle inside a Row. It reads isSpoofingActive during
 * composition, so the label redraws whenever ToggleSpoofingAction changes that state.
 */
package com.ixsatia.vpn.standalone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

internal class SpoofingButtonLabel(
    private val isSpoofingActive: MutableState<Boolean>,
) {

    @Composable
    fun RowScope.Content() {
        // When active, the label offers to stop and shows in red; when inactive, it offers to
        // start and shows in cyan.
        val active = isSpoofingActive.value
        val label = if (active) "🛑 ВЫКЛЮЧИТЬ СПУФИНГ" else "📍 АКТИВИРОВАТЬ СПУФИНГ"

        Text(
            text = label,
            color = if (active) Color.Red else Color(0xFF00FFFF),
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
        )
    }
}
