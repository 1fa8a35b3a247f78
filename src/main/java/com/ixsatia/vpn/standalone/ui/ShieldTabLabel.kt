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
 * The label text is written as Unicode escapes. Highlighting depends only on the key "SHIELD",
 * which SelectShieldTab sets; every other value renders gray. The state is read inside the lambda,
 * so the label recomposes.
 */
internal fun ShieldTabLabel(currentTabState: MutableState<String>): @Composable ColumnScope.() -> Unit = {
    Text(
        text = "\u0429\u0418\u0422",
        modifier = Modifier.padding(vertical = 12.dp),
        color = if (currentTabState.value == "SHIELD") Color(0xFFFF00FF) else Color.Gray,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
}
