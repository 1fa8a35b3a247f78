/*
 * Hosts the app's single Compose screen: on creation it sets a near-black Surface as the root and
 * draws VpnModule inside it.
 */
package com.ixsatia.vpn.standalone.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            Surface(color = Color(0xFF050505)) {
                VpnModule()
            }
        }
    }
}
