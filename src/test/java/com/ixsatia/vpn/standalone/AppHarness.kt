package com.ixsatia.vpn.standalone

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.ixsatia.vpn.standalone.ui.MainActivity
import com.ixsatia.vpn.standalone.vpn.HotspotManager
import com.ixsatia.vpn.standalone.vpn.IxsatiaCoreBridge
import com.ixsatia.vpn.standalone.vpn.IxsatiaVpnService
import java.io.File
import kotlin.math.abs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Runs the app the way a user does: MainActivity built by Robolectric, its content rendered by desktop Compose. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    @get:Rule
    val compose = createComposeRule()
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val shown = mutableStateOf<MainActivity?>(null)
    private val services = mutableListOf<ServiceController<IxsatiaVpnService>>()

    /** Starts a new MainActivity (same app data) and shows its screen. */
    fun startApp(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (shown.value == null) {
            compose.mainClock.autoAdvance = false
            compose.setContent { shown.value?.let { key(it) { it.content!!() } } }
        }
        shown.value = activity
        pump()
        return activity
    }

    /** The screen leaves composition, as when its activity is gone. */
    fun closeApp() {
        shown.value = null
        pump()
    }

    /** Moves the Compose clock and the Android main looper until [done] holds. */
    fun pump(seconds: Int = 20, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(200)
            if (done()) return
            if (System.currentTimeMillis() > end) {
                ShadowLog.getLogsForTag("PechinkaVPN").forEach { println("LOG " + it.msg) }
                fail("timed out")
            }
            Thread.sleep(20)
        }
    }

    fun click(text: String) {
        compose.onAllNodesWithText(text, substring = true).onFirst().performClick()
        pump()
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Whether the text's pixels show [argb] (within a small tolerance): a label's highlight. */
    fun hasColor(text: String, argb: Long): Boolean {
        val pixels = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).onFirst().captureToImage().toPixelMap()
        val want = Color(argb)
        return (0 until pixels.width).any { x ->
            (0 until pixels.height).any { y ->
                val p = pixels[x, y]
                abs(p.red - want.red) + abs(p.green - want.green) + abs(p.blue - want.blue) < 0.35f
            }
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Lines the engine bridge logged (IxsatiaCoreBridge.log also writes them to android.util.Log). */
    fun logged(text: String) = ShadowLog.getLogsForTag("PechinkaVPN").any { it.msg.contains(text) }

    fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    /** PROFILES tab: the link goes into the field and through the import button. */
    fun importProfiles(input: String) {
        click("ПРОФИЛИ")
        type(input)
        ShadowToast.reset()
        click("ЗАГРУЗИТЬ / ДОБАВИТЬ ПРОФИЛИ")
        pump { toast() != null }
    }

    /** A profile whose server is this machine. */
    val localLink = "vless://0b6e1d4e-1111-2222-3333-444455556666@127.0.0.1:443" +
        "?security=reality&sni=www.google.com&pbk=PUBKEY&sid=ab12&type=ws&path=%2Fws#Local%20Node"

    fun engineConfig() = JSONObject(File(app.filesDir, "xray_core/config.json").readText())

    /** As the package installer would: the app's native executables are the stand-ins in stubs/bin. */
    fun installStandIns() {
        app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
    }

    /** RADAR button, VPN consent given, then the service Android was asked to start. */
    fun connect(activity: MainActivity): ServiceController<IxsatiaVpnService> {
        click("РАДАР")
        click("АКТИВИРОВАТЬ МАСКИРОВКУ")
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        pump { shadowOf(app).peekNextStartedService() != null }
        return startService(shadowOf(app).nextStartedService)
    }

    /** A user's first connect: the app started, the local profile imported, the VPN connected. */
    fun connectLocalProfile(): ServiceController<IxsatiaVpnService> {
        installStandIns()
        val activity = startApp()
        importProfiles(localLink)
        return connect(activity)
    }

    /** Starts the service from the intent the app asked Android to start, and waits for engine and tun2socks. */
    fun startService(intent: Intent): ServiceController<IxsatiaVpnService> {
        val service = Robolectric.buildService(IxsatiaVpnService::class.java, intent).create().startCommand(0, 1)
        services.add(service)
        pump { IxsatiaCoreBridge.isEngineRunning && logged("TUN2SOCKS") }
        return service
    }

    fun children(name: String) = ProcessHandle.current().descendants()
        .filter { it.isAlive && it.info().commandLine().orElse("").contains(name) }.count()

    @After
    fun stopEverything() {
        services.forEach { it.destroy() }
        IxsatiaCoreBridge.stopEngine()
        HotspotManager.stopPacServer()
        ProcessHandle.current().descendants().forEach { it.destroyForcibly() }
    }
}
