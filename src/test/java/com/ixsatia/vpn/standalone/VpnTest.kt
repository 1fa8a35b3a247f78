/*
 * Drives the app end to end under Robolectric through the AppHarness helpers: it clicks the
 * Compose screens, answers the VPN consent request, starts IxsatiaVpnService and checks several
 * results. These are the engine JSON that engineConfig returns, the interface setup in
 * ShadowVpnServiceBuilder.established, the counts that children gives for libxraycore and
 * libtun2socks, and log lines under the tag PechinkaVPN. IxsatiaCoreBridge holds shared state
 * (xrayProcess, activePort, isEngineRunning, onLogCallback) that the tests read right after the
 * action under test. Shutdown checks run pump, sleep for a fixed time and pump again before
 * asserting that the engine stays down.
 */
package com.ixsatia.vpn.standalone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.service.quicksettings.Tile
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.ixsatia.vpn.standalone.vpn.IxsatiaCoreBridge
import com.ixsatia.vpn.standalone.vpn.IxsatiaVpnService
import com.ixsatia.vpn.standalone.vpn.IxsatiaVpnTileService
import host.ShadowVpnServiceBuilder
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class VpnTest : AppHarness() {
    /**
     * Keeps the outbound tags in array order, so comparing against a list also checks their order.
     */
    private fun JSONObject.tags() = getJSONArray("outbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("tag") } }
    /**
     * Takes the proxy outbound to be the first outbound, which the tag-order check in the first
     * test confirms.
     */
    private fun JSONObject.proxy() = getJSONArray("outbounds").getJSONObject(0)
    /**
     * Only checks that the serialized routing rules contain the quoted word block somewhere, not
     * which rule carries it.
     */
    private fun JSONObject.blocksUdp() = getJSONObject("routing").getJSONArray("rules").toString().contains("\"block\"")
    /**
     * Counts log entries whose message contains the text, so a repeated event such as a second
     * crash can be waited for by its count.
     */
    private fun logCount(text: String) = ShadowLog.getLogsForTag("PechinkaVPN").count { it.msg.contains(text) }

    @Test
    fun connectRunsEngineTunnelAndInterface() {
        installStandIns()
        val activity = startApp()
        // With no profile imported, activating only shows a toast; the profile import follows so
        // that this path is checked first.
        click("АКТИВИРОВАТЬ МАСКИРОВКУ")
        assertEquals("Сначала импортируйте профиль во вкладке ПРОФИЛИ", toast())
        importProfiles(localLink)
        click("РАДАР")
        click("АКТИВИРОВАТЬ МАСКИРОВКУ")
        // Refuses VPN consent by sending RESULT_CANCELED back for the intent started for a result;
        // the screen must stay open and no service may start.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        pump()
        assertEquals("Отказ в доступе к VPN", toast())
        assertTrue(shows("ОТКРЫТО") && shadowOf(app).peekNextStartedService() == null)

        val service = connect(activity)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val config = engineConfig()
        val proxy = config.proxy()
        // The local link's server, user id, ws path and Reality key must reach the first vnext
        // entry; fingerprint and the frag-out dialerProxy are present because the shield switches
        // are at their default.
        val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1", server.getString("address"))
        assertEquals(443, server.getInt("port"))
        assertEquals("0b6e1d4e-1111-2222-3333-444455556666", server.getJSONArray("users").getJSONObject(0).getString("id"))
        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("ws", stream.getString("network"))
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals("PUBKEY", stream.getJSONObject("realitySettings").getString("publicKey"))
        assertTrue(stream.getJSONObject("realitySettings").has("fingerprint"))
        assertEquals("frag-out", stream.getJSONObject("sockopt").getString("dialerProxy"))
        assertEquals(listOf("proxy", "block", "direct", "dns-out", "frag-out"), config.tags())
        assertEquals("fakedns", config.getJSONObject("dns").getJSONArray("servers").getString(0))
        assertTrue(config.blocksUdp())
        val socksIn = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals(IxsatiaCoreBridge.activePort, socksIn.getInt("port"))
        assertEquals("127.0.0.1", socksIn.getString("listen"))
        assertEquals(IxsatiaCoreBridge.activePort + 1, config.getJSONArray("inbounds").getJSONObject(1).getInt("port"))

        // Bytes 5, 1, 0 are a SOCKS5 greeting offering one method, no authentication; a live
        // engine answers 5, 0, meaning version 5 with method 0 chosen.
        Socket("127.0.0.1", IxsatiaCoreBridge.activePort).use { socks ->
            socks.getOutputStream().write(byteArrayOf(5, 1, 0))
            assertEquals(listOf(5, 0), listOf(socks.getInputStream().read(), socks.getInputStream().read()))
        }
        assertEquals(listOf("address 172.19.0.2/24", "dns 198.18.0.2", "route 0.0.0.0/0"), ShadowVpnServiceBuilder.established)
        assertEquals(1L, children("libtun2socks"))
        assertTrue(shows("ЗАШИФРОВАНО") && shows("УЗЕЛ: Local Node"))
        click("ЛОГИ")
        pump { shows("XRAY ENGINE АКТИВЕН") && shows("listening TCP") }
    }

    @Test
    fun shieldSwitchesAreSavedAndShapeTheNextConfig() {
        installStandIns()
        startApp()
        importProfiles(localLink)
        click("ЩИТ")
        // Turns off the first four toggles, whose screen order must match the four keys checked
        // next; each key is read with a default of true, so a missing key fails.
        repeat(4) { compose.onAllNodes(isToggleable())[it].performClick() }
        pump()
        val shield = app.getSharedPreferences("ixsatia_shield_cfg", Context.MODE_PRIVATE)
        listOf("tls_frag", "utls_rot", "quic_killer", "fake_dns").forEach { assertFalse(it, shield.getBoolean(it, true)) }

        // A fresh activity must rebuild the shield screen from the saved preferences, so every
        // toggle starts off.
        val activity = startApp()
        click("ЩИТ")
        repeat(4) { compose.onAllNodes(isToggleable())[it].assertIsOff() }
        connect(activity)
        val config = engineConfig()
        // With all four off, the frag-out outbound, the dialerProxy, the fingerprint, fakedns and
        // the UDP block must all be gone, and DNS becomes 1.1.1.1.
        assertFalse("frag-out" in config.tags())
        val stream = config.proxy().getJSONObject("streamSettings")
        assertFalse(stream.getJSONObject("sockopt").has("dialerProxy"))
        assertFalse(stream.getJSONObject("realitySettings").has("fingerprint"))
        assertFalse(config.has("fakedns") || config.getJSONObject("dns").toString().contains("fakedns"))
        assertFalse(config.blocksUdp())
        assertTrue("dns 1.1.1.1" in ShadowVpnServiceBuilder.established)
    }

    @Test
    fun disconnectStopsServiceEngineAndTunnel() {
        val service = connectLocalProfile()
        // Keeps the running engine process before the stop, because xrayProcess may be replaced
        // afterwards.
        val engine = IxsatiaCoreBridge.xrayProcess!!
        click("ОТКЛЮЧИТЬ МАСКИРОВКУ")
        // The disconnect click starts the service with action STOP; Robolectric only records that
        // start, so the test passes the intent to onStartCommand itself.
        val stop = shadowOf(app).nextStartedService
        assertEquals("STOP", stop.action)
        service.get().onStartCommand(stop, 0, 2)
        pump { !engine.isAlive && children("libtun2socks") == 0L }
        // The sleep and second pump let anything scheduled after the stop run before checking that
        // the engine stays down and no crash was logged.
        Thread.sleep(1500)
        pump()
        assertFalse(IxsatiaCoreBridge.isEngineRunning)
        assertEquals(0L, children("libxraycore"))
        assertTrue(shows("ОТКРЫТО") && logged("VPN интерфейс закрыт") && !logged("Движок Xray упал"))
        click("ЛОГИ")
        assertTrue(shows("Движок остановлен"))
    }

    @Test
    fun engineCrashRestartsEngineAndTunnelUntilStop() {
        val service = connectLocalProfile()
        val first = IxsatiaCoreBridge.xrayProcess!!
        // A forced kill must be logged as a crash and bring a new engine, a second TUN2SOCKS log
        // line and still exactly one tun2socks child.
        first.destroyForcibly()
        pump { logged("Движок Xray упал") }
        pump { IxsatiaCoreBridge.isEngineRunning && logCount("TUN2SOCKS") == 2 }
        assertTrue(logged("Воскрешение") && IxsatiaCoreBridge.xrayProcess!!.isAlive)
        assertEquals(1L, children("libtun2socks"))

        // After STOP, killing the engine must log a second crash but bring no restart, leaving no
        // engine or tun2socks child.
        service.get().onStartCommand(Intent(app, IxsatiaVpnService::class.java).setAction("STOP"), 0, 2)
        IxsatiaCoreBridge.xrayProcess!!.destroyForcibly()
        pump { logCount("Движок Xray упал") == 2 }
        Thread.sleep(1500)
        pump()
        assertFalse(IxsatiaCoreBridge.isEngineRunning)
        assertEquals(0L, children("libxraycore") + children("libtun2socks"))
    }

    @Test
    fun logsTabShowsLinesErrorsRedAndKeepsTheLast2000() {
        startApp()
        click("ЛОГИ")
        repeat(2100) { IxsatiaCoreBridge.log("line %04d".format(it)) }
        IxsatiaCoreBridge.log("[ERROR] boom")
        repeat(7) { pump() }
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(1999)
        pump()
        // Only the error line is drawn in red, 0xFFFF0000.
        assertTrue(hasColor("boom", 0xFFFF0000) && !hasColor("line 2099", 0xFFFF0000))
        list.performScrollToIndex(0)
        pump()
        assertTrue(shows("line 0101") && !shows("line 0100"))
        // Closing the app must clear the log callback.
        closeApp()
        assertNull(IxsatiaCoreBridge.onLogCallback)
    }

    @Test
    fun tileFollowsEngineStartsSavedConfigAndStops() {
        installStandIns()
        // The saved config uses type, server and server_port, while the engine config checked
        // below has protocol and settings.servers[0].port, so the service converts it.
        val saved = JSONObject().put("outbounds", org.json.JSONArray().put(JSONObject().put("type", "trojan").put("server", "127.0.0.1").put("server_port", 8443).put("password", "pw")))
        // commit writes synchronously, so the tile and service read these values at once.
        app.getSharedPreferences("pechinka_vpn_state", Context.MODE_PRIVATE).edit().putString("CONFIG_JSON", saved.toString()).putBoolean("FAKE_DNS", false).commit()
        val tile = Robolectric.buildService(IxsatiaVpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals("Ptx: OFF", tile.qsTile.label)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        val start = shadowOf(app).nextStartedService
        // The tile starts the service with no extras, so the service must fall back to the config
        // saved in pechinka_vpn_state.
        assertNull(start.extras)
        startService(start)
        assertEquals("trojan", engineConfig().proxy().getString("protocol"))
        assertEquals(8443, engineConfig().proxy().getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getInt("port"))
        assertTrue("saved FakeDNS off is kept", "dns 1.1.1.1" in ShadowVpnServiceBuilder.established)
        // The tile's label and state are only refreshed when onStartListening is called again.
        tile.onStartListening()
        assertEquals("Ptx: SHIELD", tile.qsTile.label)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        // A click while the engine runs must send STOP instead of starting it.
        tile.onClick()
        assertEquals("STOP", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun badConfigOrStopDuringStartOrRestartLeavesEngineDown() {
        installStandIns()
        // Truncated JSON must make startEngine return 0, log a start error and leave the engine
        // down.
        assertEquals(0, runBlocking { IxsatiaCoreBridge.startEngine(app, "{\"outbounds\": [", "INFO", 10808, false, false, "", "") {} })
        assertTrue(logged("Ошибка запуска Xray") && !IxsatiaCoreBridge.isEngineRunning)

        // A service given "{}" is created, started and destroyed at once; after the wait no engine
        // child may remain.
        Robolectric.buildService(IxsatiaVpnService::class.java, Intent().putExtra("CONFIG_JSON", "{}")).create().startCommand(0, 1).destroy()
        Thread.sleep(2000)
        assertEquals(0L, children("libxraycore"))

        val service = connectLocalProfile()
        // STOP comes right after the restart is logged; the engine and tun2socks must still end
        // down.
        IxsatiaCoreBridge.xrayProcess!!.destroyForcibly()
        pump { logged("Воскрешение") }
        service.get().onStartCommand(Intent(app, IxsatiaVpnService::class.java).setAction("STOP"), 0, 2)
        Thread.sleep(2000)
        pump()
        assertFalse(IxsatiaCoreBridge.isEngineRunning)
        assertEquals(0L, children("libxraycore") + children("libtun2socks"))
    }
}
