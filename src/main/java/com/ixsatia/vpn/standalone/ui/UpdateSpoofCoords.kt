package com.ixsatia.vpn.standalone.ui

import androidx.compose.runtime.MutableState

/**
 * Stores the text unchanged; nothing here parses or checks the coordinates.
 */
internal class UpdateSpoofCoords(private val spoofCoordsState: MutableState<String>) : Function1<String, Unit>{
  override fun invoke(coords: String) {
    spoofCoordsState.value = coords
  }

}
