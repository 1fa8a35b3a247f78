package com.ixsatia.vpn.standalone.ui

import androidx.compose.runtime.MutableState

/**
 * Usable directly as a click handler; the key must match ShieldTabLabel's check.
 */
internal class SelectShieldTab(private val currentTabState: MutableState<String>) : Function0<Unit>{
  override fun invoke() {
    currentTabState.value = "SHIELD"
  }

}
