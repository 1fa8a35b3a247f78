/*
 * Renders log lines as lazy-list items; the class is a function object that can be passed wherever
 * a LazyListScope builder lambda is expected.
 */
package com.ixsatia.vpn.standalone.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

internal class VpnLogsListContent(
    private val vpnLogs: SnapshotStateList<String>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            vpnLogs
        ) { log: String ->
            val logColor = if (log.contains("ERROR") || log.contains("FATAL")) Color.Red else Color.LightGray
            Text(
                text = log,
                color = logColor,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 12.sp
            )
        }
    }
}
