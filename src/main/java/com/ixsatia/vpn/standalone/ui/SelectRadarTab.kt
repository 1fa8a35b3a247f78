package com.ixsatia.vpn.standalone.ui

import androidx.compose.runtime.MutableState

/**
 * An instance works as a click handler; "RADAR" must match RadarTabLabel's check exactly.
 */
internal class SelectRadarTab(private val currentTabState: MutableState<String>) : Function0<Unit>{
  override fun invoke() {
    currentTabState.value = "RADAR"
  }

}
