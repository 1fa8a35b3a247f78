/*
 * Checks the tunnel end to end by fetching the public IP from api.ipify.org through the local
 * SOCKS proxy on the IO dispatcher, trying at most twice with a one-second pause after each
 * failure. Each outcome goes to the shared log queue and a long toast, and a failure reports only
 * the last error message.
 */
package com.ixsatia.vpn.standalone.vpn

import android.content.Context
import android.widget.Toast
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object VpnDiagnostics {
    suspend fun run(context: Context, localProxyPort: String, logQueue: ConcurrentLinkedQueue<String>) {
        logQueue.add("[\u001B[33mDIAG\u001B[0m] \uD83D\uDD0D Запуск глубокой сетевой диагностики...")
        var success = false
        var lastErr = ""

        withContext(Dispatchers.IO) {
            for (i in 1..2) {
                try {
                    // A running engine's active port wins; otherwise the given string is parsed,
                    // so a value like "abc" falls back to 10808.
                    val portToDiag = if (IxsatiaCoreBridge.isEngineRunning) IxsatiaCoreBridge.activePort else (localProxyPort.toIntOrNull() ?: 10808)
                    val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", portToDiag))
                    val url = URL("https://api.ipify.org")
                    val conn = url.openConnection(proxy)
                    conn.connectTimeout = 12000
                    conn.readTimeout = 12000
                    val ip = conn.inputStream.bufferedReader().use { it.readText() }

                    logQueue.add("[\u001B[32mDIAG\u001B[0m] ✅ Xray -> VPS РАБОТАЕТ ИДЕАЛЬНО! Внешний IP: $ip")
                    // Toasts must be shown on the main thread, hence the switch away from IO.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Успех! Внешний IP: $ip", Toast.LENGTH_LONG).show()
                    }
                    success = true
                    break
                } catch (e: Exception) {
                    lastErr = e.message ?: "Timeout"
                    // This also runs after the second failure, so the final error report comes one
                    // second later.
                    delay(1000L)
                }
            }
        }
        if (!success) {
            logQueue.add("[\u001B[31mDIAG\u001B[0m] ❌ Ошибка связи Xray -> VPS: $lastErr")
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Ошибка диагностики: $lastErr", Toast.LENGTH_LONG).show()
            }
        }
    }
}
