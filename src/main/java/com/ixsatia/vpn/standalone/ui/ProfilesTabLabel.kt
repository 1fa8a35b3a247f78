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
 * Highlighted only when the tab state equals "PROFILES", the key SelectProfilesTab sets; every
 * other value renders gray. The state is read inside the lambda, so a tab change recomposes this
 * label.
 */
internal fun ProfilesTabLabel(currentTabState: MutableState<String>): @Composable ColumnScope.() -> Unit = {
              val text = "ПРОФИЛИ"

              val modifier = Modifier.padding(vertical = 12.dp)

              val color = if (currentTabState.value == "PROFILES") Color(0xFF00AAFF) else Color.Gray

              val fontSize = 10.sp

              val fontWeight = FontWeight.Bold

              val fontFamily = FontFamily.Monospace

              Text(
                      text = text,
                      modifier = modifier,
                      color = color,
                      fontSize = fontSize,
                      fontWeight = fontWeight,
                      fontFamily = fontFamily
                  )
}
