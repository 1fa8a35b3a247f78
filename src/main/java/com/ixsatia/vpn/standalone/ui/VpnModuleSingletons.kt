/*
 * Holds fixed composable lambdas for labels and an icon, each created once in an object so callers
 * pass the same instance rather than building a new lambda on every recomposition.
 */
package com.ixsatia.vpn.standalone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object VpnModuleSingletons {
    /**
     * The RowScope receiver matches the content-slot type of Material Button, so this label can be
     * passed directly as button content.
     */
    val diagnosticsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🔍 ДИАГНОСТИКА XRAY (ПИНГ ВНЕШНЕГО IP)",
            color = Color.Yellow,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Plain no-receiver lambdas fit slots such as a text field's label parameter, which expects no
     * scope.
     */
    val coordinatesFieldLabel: @Composable () -> Unit = {
        Text(text = "Широта, Долгота", color = Color.Gray, fontSize = 10.sp)
    }
    val subscriptionFieldLabel: @Composable () -> Unit = {
        Text(text = "Ссылка на подписку или vless:// URI", color = Color.Gray, fontSize = 10.sp)
    }
    val deleteProfileIcon: @Composable () -> Unit = {
        Text(text = "🗑", color = Color.Red, fontSize = 18.sp)
    }
    val clearProfilesButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "⚠️ ОЧИСТИТЬ ВСЕ ПРОФИЛИ",
            color = Color.Red,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold
        )
    }
}
