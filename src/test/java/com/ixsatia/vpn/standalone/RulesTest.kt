package com.ixsatia.vpn.standalone

import android.util.Base64
import com.ixsatia.vpn.standalone.vpn.IxsatiaCoreBridge
import com.ixsatia.vpn.standalone.vpn.SubscriptionManager
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun parse(input: String) = runBlocking { SubscriptionManager.processInput(input) }
    private fun outbound(link: String) = JSONObject(parse(link).single().configJson).getJSONArray("outbounds").getJSONObject(0)
    private fun xray(out: JSONObject, frag: Boolean = true, utls: Boolean = true) = out.also { IxsatiaCoreBridge.translateSingboxToXray(it, frag, utls, "proxy") }

    @Test
    fun vlessLinkRules() {
        val plain = parse("vless://id@host.example").single()
        assertEquals("VLESS Server", plain.name)
        assertEquals(443, outbound("vless://id@host.example").getInt("server_port"))
        assertFalse(outbound("vless://id@host.example").has("tls"))
        assertTrue(parse("vless://id@host.example:80x#bad").isEmpty())
        assertEquals("Москва 1", parse("vless://id@h:1#%D0%9C%D0%BE%D1%81%D0%BA%D0%B2%D0%B0%201").single().name)

        val reality = outbound("vless://id@h:1?security=reality&sni=s.com&pbk=K&sid=7&flow=xtls-rprx-vision")
        assertEquals("K", reality.getJSONObject("tls").getJSONObject("reality").getString("public_key"))
        assertEquals("xtls-rprx-vision", reality.getString("flow"))
        val tls = outbound("vless://id@h:1?security=tls&sni=s.com&alpn=h2,http%2F1.1&type=ws&path=%2Fp&host=cdn.com")
        assertFalse(tls.getJSONObject("tls").has("reality"))
        assertEquals(listOf("h2", "http/1.1"), tls.getJSONObject("tls").getJSONArray("alpn").let { a -> List(a.length()) { a.getString(it) } })
        assertEquals("cdn.com", tls.getJSONObject("transport").getJSONObject("headers").getString("Host"))
        assertEquals("svc", outbound("vless://id@h:1?type=grpc&serviceName=svc").getJSONObject("transport").getString("service_name"))
    }

    @Test
    fun base64BlocksDecodeWithOrWithoutPadding() {
        for (links in listOf("vless://a@h:1#x", "vless://a@h:1#xy", "vless://a@h:1#x\nvless://b@h:2#y")) {
            val encoded = Base64.encodeToString(links.toByteArray(), Base64.NO_WRAP)
            assertEquals(links.lines().size, parse(encoded.trimEnd('=')).size)
            assertEquals(links.lines().size, parse(encoded).size)
        }
        assertTrue(parse("@@not base64@@").isEmpty())
    }

    @Test
    fun translateRules() {
        val vless = xray(outbound("vless://id@h.com:8443?security=tls&sni=s.com&type=ws&path=%2Fp&flow=xtls-rprx-vision"))
        val user = vless.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals("none", user.getString("encryption"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        val stream = vless.getJSONObject("streamSettings")
        assertEquals("s.com", stream.getJSONObject("tlsSettings").getString("serverName"))
        assertEquals("s.com", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertFalse("vision flow skips fragmenting", stream.getJSONObject("sockopt").has("dialerProxy"))
        assertEquals("vision flow keeps TCP out of mux", -1, vless.getJSONObject("mux").getInt("concurrency"))
        assertFalse(vless.has("server") || vless.has("tls") || vless.has("transport"))

        val trojan = xray(JSONObject("""{"type":"trojan","server":"t.com","server_port":"9443","password":"pw","tls":{}}"""), utls = false)
        val trojanServer = trojan.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals(9443, trojanServer.getInt("port"))
        assertEquals("pw", trojanServer.getString("password"))
        assertEquals(16, trojan.getJSONObject("mux").getInt("concurrency"))
        assertEquals("", trojan.getJSONObject("streamSettings").getJSONObject("tlsSettings").getString("serverName"))
        assertFalse(trojan.getJSONObject("streamSettings").getJSONObject("tlsSettings").has("fingerprint"))
        assertEquals("frag-out", trojan.getJSONObject("streamSettings").getJSONObject("sockopt").getString("dialerProxy"))

        val ss = xray(JSONObject("""{"type":"shadowsocks","server":"s","password":"pw"}"""))
        val ssServer = ss.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals(443, ssServer.getInt("port"))
        assertEquals("aes-256-gcm", ssServer.getString("method"))
        assertFalse(ss.getJSONObject("streamSettings").has("security"))
    }

    @Test
    fun serverAddressAndFreePort() {
        assertEquals("a", IxsatiaCoreBridge.extractServerIp("""{"outbounds":[{"server":"a"}]}"""))
        assertEquals("b", IxsatiaCoreBridge.extractServerIp("""{"outbounds":[{"settings":{"vnext":[{"address":"b"}]}}]}"""))
        assertEquals("c", IxsatiaCoreBridge.extractServerIp("""{"outbounds":[{"settings":{"servers":[{"address":"c"}]}}]}"""))
        assertEquals("", IxsatiaCoreBridge.extractServerIp("not json"))
        ServerSocket().use { taken ->
            taken.bind(InetSocketAddress("127.0.0.1", 0))
            val port = IxsatiaCoreBridge.getFreePort(taken.localPort)
            assertNotEquals(taken.localPort, port)
            assertTrue(port > 0)
        }
        val free = ServerSocket(0).use { it.localPort }
        assertEquals(free, IxsatiaCoreBridge.getFreePort(free))
    }
}
