package com.ixsatia.vpn.standalone.ui

import androidx.compose.runtime.MutableState

/**
 * Usable directly as a click handler; the key must match ProfilesTabLabel's check.
 */
internal class SelectProfilesTab(private val currentTabState: MutableState<String>) : Function0<Unit>{
  override fun invoke() {
    currentTabState.value = "PROFILES"
  }

}
