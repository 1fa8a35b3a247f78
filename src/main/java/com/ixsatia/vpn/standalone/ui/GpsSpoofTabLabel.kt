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
 * The shown text "GEO-GPS" differs from the key "GPS-SPOOF". Only that key, set by
 * SelectGpsSpoofTab, controls the highlight, so renaming either string alone leaves this tab gray.
 */
internal fun GpsSpoofTabLabel(currentTabState: MutableState<String>): @Composable ColumnScope.() -> Unit = {
    Text(
        text = "GEO-GPS",
        modifier = Modifier.padding(vertical = 12.dp),
        color = if (currentTabState.value == "GPS-SPOOF") Color(0xFF00FFFF) else Color.Gray,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
}
