package com.ixsatia.vpn.standalone.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixsatia.vpn.standalone.vpn.VpnDiagnostics
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The port text is read once per call, so later edits do not reach a running check.
 */
internal suspend fun runDiagnostics(
  context: Context,
  logQueue: ConcurrentLinkedQueue<String>,
  localProxyPortState: MutableState<String>
) {
    VpnDiagnostics.run(context, localProxyPortState.value, logQueue)
  }
