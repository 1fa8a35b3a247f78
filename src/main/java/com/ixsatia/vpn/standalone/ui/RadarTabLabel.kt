package com.ixsatia.vpn.standalone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Green only when the tab state equals "RADAR", the key SelectRadarTab sets; every other value
 * renders gray. The state is read inside the lambda, so a tab change recomposes the label.
 */
internal fun RadarTabLabel(currentTabState: MutableState<String>): @Composable ColumnScope.() -> Unit = {
    Text(
        text = "РАДАР",
        modifier = Modifier.padding(vertical = 12.dp),
        color = if (currentTabState.value == "RADAR") Color(0xFF00FF00) else Color.Gray,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
}
