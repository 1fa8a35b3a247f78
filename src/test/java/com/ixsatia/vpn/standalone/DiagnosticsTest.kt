package com.ixsatia.vpn.standalone

import com.ixsatia.vpn.standalone.vpn.IxsatiaCoreBridge
import host.IpEchoServer
import java.io.File
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticsTest : AppHarness() {
    @Test
    fun diagnosticsShowsExternalIpThroughEngineOrTheError() {
        val deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory()
        IpEchoServer("api.ipify.org").use { ipService ->
            try {
                // The engine stand-in's name mapping, and the device trusting the service's certificate
                File(System.getenv("XRAY_STANDIN_HOSTS")).writeText("api.ipify.org:443 127.0.0.1:${ipService.port}\n")
                HttpsURLConnection.setDefaultSSLSocketFactory(ipService.trustingContext().socketFactory)
                connectLocalProfile()
                click("ДИАГНОСТИКА XRAY (ПИНГ ВНЕШНЕГО IP)")
                pump { toast()!!.startsWith("Успех") }
                assertEquals("Успех! Внешний IP: ${ipService.lastSeen}", toast())
                click("ЛОГИ")
                pump { shows("✅ Xray -> VPS РАБОТАЕТ ИДЕАЛЬНО! Внешний IP: ${ipService.lastSeen}") }

                IxsatiaCoreBridge.stopEngine()
                click("РАДАР")
                click("ДИАГНОСТИКА XRAY (ПИНГ ВНЕШНЕГО IP)")
                pump { toast()!!.startsWith("Ошибка диагностики: ") }
                click("ЛОГИ")
                assertTrue(shows("❌ Ошибка связи Xray -> VPS: "))
            } finally {
                HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust)
            }
        }
    }
}
