package com.ixsatia.vpn.standalone

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.ixsatia.vpn.standalone.vpn.HotspotManager
import com.ixsatia.vpn.standalone.vpn.IxsatiaCoreBridge
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HotspotTest : AppHarness() {
    @Test
    fun hotspotSwitchOpensInboundsAndStartsPacServer() {
        installStandIns()
        val activity = startApp()
        importProfiles(localLink)
        click("ЩИТ")
        compose.onAllNodes(isToggleable())[4].performClick()
        pump()
        assertTrue(app.getSharedPreferences("ixsatia_shield_cfg", Context.MODE_PRIVATE).getBoolean("hotspot_vpn", false))
        connect(activity)
        val inbounds = engineConfig().getJSONArray("inbounds")
        (0..1).forEach { assertEquals("0.0.0.0", inbounds.getJSONObject(it).getString("listen")) }
        val gateway = HotspotManager.getHotspotGatewayIp()
        val expected = if (gateway[0].isDigit()) "PAC-Сервер автонастройки запущен на http://$gateway:8080" else "шлюз не обнаружен"
        pump { logged(expected) }
    }

    @Test
    fun pacServerServesProxyPacUntilStopped() {
        val logs = mutableListOf<String>()
        HotspotManager.startPacServer("127.0.0.1", 20808, 20809) { logs.add(it) }
        pump { IxsatiaCoreBridge.isPortOpen(8080) }
        val pac = URL("http://127.0.0.1:8080/proxy.pac").readText()
        assertTrue(pac, pac.contains("return \"SOCKS5 127.0.0.1:20808; PROXY 127.0.0.1:20809; DIRECT\""))
        assertTrue(logs.single().contains("http://127.0.0.1:8080/proxy.pac"))
        HotspotManager.stopPacServer()
        pump { !IxsatiaCoreBridge.isPortOpen(8080) }

        HotspotManager.startPacServer("Не найден. Включите точку доступа.", 20808, 20809) { logs.add(it) }
        assertTrue(logs.last().contains("шлюз не обнаружен"))
    }

    @Test
    fun tetheringNeedsVpnEnabledAndNoDun() {
        val resolver = app.contentResolver
        assertFalse(HotspotManager.isVpnTetheringEnabled(app))
        Settings.Global.putInt(resolver, "tether_vpn_enabled", 1)
        assertFalse(HotspotManager.isVpnTetheringEnabled(app))
        Settings.Global.putInt(resolver, "tether_dun_required", 0)
        assertTrue(HotspotManager.isVpnTetheringEnabled(app))
        Settings.Global.putInt(resolver, "tether_vpn_enabled", 0)
        assertFalse(HotspotManager.isVpnTetheringEnabled(app))
    }
}
