/*
 * Keeps a Quick Settings tile in step with the VPN engine and lets the user toggle it.
 * onStartListening reads IxsatiaCoreBridge.isEngineRunning to set the tile's state and label.
 * onClick flips the tile at once, sends a stop or start intent to IxsatiaVpnService, and one
 * second later calls onStartListening again so the tile shows the state the engine actually
 * reached.
 */
package com.ixsatia.vpn.standalone.vpn

import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.ixsatia.vpn.standalone.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxsatiaVpnTileService : TileService() {

    override fun onStartListening() {
        // qsTile can be null when the tile is not bound, and then nothing is updated.
        val tile = qsTile ?: return
        val isActive = IxsatiaCoreBridge.isEngineRunning
        
        // Label shows "Ptx: <STATE>"
        if (isActive) {
            tile.state = Tile.STATE_ACTIVE
            tile.label = "Ptx: SHIELD"
        } else {
            tile.state = Tile.STATE_INACTIVE
            tile.label = "Ptx: OFF"
        }
        
        tile.icon = Icon.createWithResource(this, R.drawable.ic_qs_ixsatia_v11)
        // State, label and icon changes only appear on screen after updateTile is called.
        tile.updateTile()
    }

    override fun onClick() {
        val tile = qsTile ?: return
        val isActive = IxsatiaCoreBridge.isEngineRunning

        // The tile is set to the target state before the service has acted, so it can briefly show
        // a state the engine has not reached yet.
        if (isActive) {
            tile.state = Tile.STATE_INACTIVE
            tile.label = "Ptx: OFF"
            tile.icon = Icon.createWithResource(this, R.drawable.ic_qs_ixsatia_v11)
            tile.updateTile()
            
            // Ask the VPN service to stop via an explicit intent
            val stopIntent = Intent(this, IxsatiaVpnService::class.java).apply {
                // The service tells a stop request apart by this action string, while the start
                // intent below carries no action.
                action = "STOP"
            }
            startService(stopIntent)
        } else {
            tile.state = Tile.STATE_ACTIVE
            tile.label = "Ptx: SHIELD"
            tile.icon = Icon.createWithResource(this, R.drawable.ic_qs_ixsatia_v11)
            tile.updateTile()
            
            val startIntent = Intent(this, IxsatiaVpnService::class.java)
            // On Android this call obliges the service to call startForeground soon after it
            // starts.
            startForegroundService(startIntent)
        }

        // Refresh the tile after a short delay to reflect the engine state
        CoroutineScope(Dispatchers.Main).launch {
            // By this point the engine should have changed state, so re-reading isEngineRunning
            // corrects any optimistic label set above.
            delay(1000)
            onStartListening()
        }
    }
}
