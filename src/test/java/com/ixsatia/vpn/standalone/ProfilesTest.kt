package com.ixsatia.vpn.standalone

import android.content.Context
import android.util.Base64
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfilesTest : AppHarness() {
    private val link = "vless://0b6e1d4e-1111-2222-3333-444455556666@vpn.example.com:8443" +
        "?security=reality&sni=www.google.com&fp=chrome&pbk=PUBKEY&sid=ab12&type=ws&path=%2Fws#Amsterdam%20%231"
    private fun node(name: String) = "vless://0b6e1d4e-1111-2222-3333-444455556666@$name.example.com?security=tls#$name"
    private fun base64(vararg links: String) = Base64.encodeToString(links.joinToString("\n").toByteArray(), Base64.NO_WRAP)
    private val prefs get() = app.getSharedPreferences("pechinka_vpn_profiles", Context.MODE_PRIVATE)
    private fun saved() = JSONArray(prefs.getString("profiles", "[]")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun selectedName() = saved().firstOrNull { it.getString("id") == prefs.getString("selected_profile_id", null) }?.getString("name")

    @Test
    fun openAppShowsHeaderStatusAndEachTab() {
        startApp()
        assertTrue(shows("PECHINKA STEALTH VPN") && shows("ОТКРЫТО"))
        val tabs = listOf(
            Triple("РАДАР", 0xFF00FF00, "АКТИВИРОВАТЬ МАСКИРОВКУ"), Triple("ПРОФИЛИ", 0xFF00AAFF, "УПРАВЛЕНИЕ ПОДПИСКАМИ"),
            Triple("ЩИТ", 0xFFFF00FF, "ANTI-DPI ЗАЩИТА"), Triple("GEO-GPS", 0xFF00FFFF, "GLOBAL LOCATION SPOOFER"),
            Triple("ЛОГИ", 0xFFAAAAFF, "")
        )
        for ((label, color, content) in tabs) {
            click(label)
            tabs.forEach { (other, otherColor, otherContent) ->
                assertEquals(other, other == label, hasColor(other, otherColor))
                if (otherContent.isNotEmpty()) assertEquals(otherContent, other == label, shows(otherContent))
            }
        }
    }

    @Test
    fun importLinkBase64BlockAndSubscriptionUrl() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val bodies = mapOf("/plain" to node("plain1") + "\ntrojan://pw@plain3.example.com:443#plain3\n" + node("plain2"), "/b64" to base64(node("coded")).trimEnd('='))
        bodies.forEach { (path, body) ->
            server.createContext(path) { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(body.toByteArray()) } }
        }
        server.start()
        try {
            startApp()
            importProfiles(link)
            assertEquals("✅ Добавлено узлов: 1", toast())
            assertTrue(shows("Amsterdam #1") && !shows("vpn.example.com:8443"))
            val outbound = JSONObject(saved().single().getString("configJson")).getJSONArray("outbounds").getJSONObject(0)
            assertEquals("vpn.example.com", outbound.getString("server"))
            assertEquals(8443, outbound.getInt("server_port"))
            assertEquals("PUBKEY", outbound.getJSONObject("tls").getJSONObject("reality").getString("public_key"))
            assertEquals("/ws", outbound.getJSONObject("transport").getString("path"))

            importProfiles(base64(node("first"), "garbage line", node("second")).chunked(20).joinToString("\n"))
            assertEquals("✅ Добавлено узлов: 2", toast())
            assertEquals("first", selectedName())

            importProfiles("http://127.0.0.1:${server.address.port}/plain")
            assertEquals("✅ Добавлено узлов: 2", toast())
            importProfiles("http://127.0.0.1:${server.address.port}/b64")
            assertEquals("✅ Добавлено узлов: 1", toast())
            assertEquals(listOf("Amsterdam #1", "first", "second", "plain1", "plain2", "coded"), saved().map { it.getString("name") })
            assertEquals("coded", selectedName())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun emptyFieldDoesNothingAndBadInputKeepsText() {
        startApp()
        importProfiles("vless://no-at-sign-here")
        assertEquals("❌ Ошибка загрузки или неверный формат ссылки", toast())
        assertTrue(shows("vless://no-at-sign-here"))
        importProfiles("http://127.0.0.1:1/sub")
        assertEquals("❌ Ошибка загрузки или неверный формат ссылки", toast())
        type("")
        click("ЗАГРУЗИТЬ / ДОБАВИТЬ ПРОФИЛИ")
        pump()
        assertEquals("❌ Ошибка загрузки или неверный формат ссылки", toast())
        assertTrue(saved().isEmpty())
    }

    @Test
    fun profilesAndSelectionSurviveRestart() {
        startApp()
        importProfiles(base64(node("alpha"), node("beta")))
        compose.onNodeWithText("beta").performClick()
        startApp()
        click("ПРОФИЛИ")
        assertTrue(shows("alpha") && shows("beta"))
        assertTrue(hasColor("beta", 0xFF00FF00) && !hasColor("alpha", 0xFF00FF00))
    }

    @Test
    fun tapOnCardSelectsAndSaves() {
        startApp()
        importProfiles(base64(node("alpha"), node("beta")))
        assertFalse(hasColor("beta", 0xFF00FF00))
        compose.onNodeWithText("beta").performClick()
        pump()
        assertTrue(hasColor("beta", 0xFF00FF00) && !hasColor("alpha", 0xFF00FF00))
        assertEquals("beta", selectedName())
    }

    @Test
    fun deleteRemovesProfileAndMovesSelection() {
        startApp()
        importProfiles(base64(node("alpha"), node("beta"), node("gamma")))
        compose.onAllNodesWithText("🗑")[0].performClick()
        pump()
        assertFalse(shows("alpha"))
        assertEquals(listOf("beta", "gamma"), saved().map { it.getString("name") })
        assertTrue(hasColor("beta", 0xFF00FF00))
        assertTrue(shows("ДОСТУПНЫЕ УЗЛЫ (2):"))
    }

    @Test
    fun clearAllEmptiesListAndSelection() {
        startApp()
        importProfiles(base64(node("alpha"), node("beta")))
        click("ОЧИСТИТЬ ВСЕ ПРОФИЛИ")
        assertTrue(shows("ДОСТУПНЫЕ УЗЛЫ (0)") && !shows("alpha"))
        assertTrue(saved().isEmpty())
        startApp()
        click("ПРОФИЛИ")
        assertTrue(shows("ДОСТУПНЫЕ УЗЛЫ (0)"))
        assertNull(selectedName())
    }
}
