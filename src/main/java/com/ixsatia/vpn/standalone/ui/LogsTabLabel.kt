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
 * Highlighted only when the tab state equals "LOGS", the key SelectLogsTab sets; any other value,
 * including unknown keys, renders gray. The state is read inside the lambda, so switching tabs
 * recomposes this label.
 */
internal fun LogsTabLabel(currentTabState: MutableState<String>): @Composable ColumnScope.() -> Unit = {
    Text(
        text = "ЛОГИ",
        modifier = Modifier.padding(vertical = 12.dp),
        color = if (currentTabState.value == "LOGS") Color(0xFFAAAAFF) else Color.Gray,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
}
