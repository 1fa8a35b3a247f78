/*
 * Finds this device's tethering gateway IPv4 address and serves a proxy auto-config script over
 * HTTP on port 8080 at that address. The script sends clients to a SOCKS5 proxy, then an HTTP
 * proxy, on the same host. The gateway string from getHotspotGatewayIp is meant to be passed to
 * startPacServer, which refuses the failure texts that method returns. The start and stop calls
 * share a running flag and the listening socket, and each accepted connection is answered on its
 * own thread.
 */
package com.ixsatia.vpn.standalone.vpn

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object HotspotManager {
    fun isVpnTetheringEnabled(
        context: Context
    ): Boolean {
        return try {
            // A missing setting counts as off here, and a missing DUN setting counts as required,
            // so both settings must be explicitly set for a true result.
            val vpnEnabled = Settings.Global.getInt(context.contentResolver, "tether_vpn_enabled", 0) == 1
            val dunNotRequired = Settings.Global.getInt(context.contentResolver, "tether_dun_required", 1) == 0
            vpnEnabled && dunNotRequired
        } catch (e: Exception) {
            false
        }
    }

    fun getHotspotGatewayIp(): String {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            val activeIps = ArrayList<String>()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val ifaceName = networkInterface.name.lowercase()
                // Only interfaces whose lowercased name contains one of these substrings are
                // scanned.
                if (ifaceName.contains("wlan") || ifaceName.contains("swlan") || ifaceName.contains("ap") || ifaceName.contains("rndis") || ifaceName.contains("pan")) {
                    val addresses = networkInterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val inetAddress = addresses.nextElement()
                        // Requiring a dot keeps only IPv4 addresses.
                        if (!inetAddress.isLoopbackAddress && inetAddress.hostAddress?.contains(".") == true) {
                            val ip = inetAddress.hostAddress
                            if (ip != null && !ip.startsWith("192.168.0.") && !ip.startsWith("192.168.1.")) {
                                activeIps.add(ip)
                            }
                        }
                    }
                }
            }
            if (activeIps.isNotEmpty()) {
                // When several addresses qualify, the first in interface enumeration order wins.
                activeIps.first()
            } else {
                "Не найден. Включите точку доступа."
            }
        } catch (e: Exception) {
            "Ошибка: " + e.message
        }
    }

    /**
     * It is volatile because the accept thread reads it while callers on other threads write it.
     */
    @Volatile private var isPacServerRunning: Boolean = false
    private var pacServerSocket: ServerSocket? = null

    fun startPacServer(localIp: String, socksPort: Int, httpPort: Int, onLog: (String) -> Unit) {
        if (isPacServerRunning) return
        if (localIp.contains("Ошибка") || localIp.contains("Не найден")) {
            onLog("[\u001B[31mPAC SERVER\u001B[0m] Невозможно запустить сервер: шлюз не обнаружен.")
            return
        }
        // Raised before the thread starts, so a second call returns above and a stop clears it.
        isPacServerRunning = true
        thread(name = "Pechinka-PAC-Server") {
            try {
                val port = 8080
                // The backlog is 50, and binding to localIp means only that interface accepts
                // connections. The port stays 8080 whatever proxy ports are passed in.
                pacServerSocket = ServerSocket(port, 50, InetAddress.getByName(localIp))
                onLog("[\u001B[32mPAC SERVER\u001B[0m] PAC-Сервер автонастройки запущен на http://" + localIp + ":" + port + "/proxy.pac")
                while (isPacServerRunning) {
                    // accept blocks until a client arrives; stopPacServer closing the socket makes
                    // it throw, which ends the loop.
                    val clientSocket = pacServerSocket!!.accept()
                    thread {
                        handlePacClient(clientSocket, localIp, socksPort, httpPort)
                    }
                }
                // A stop that came before the bind found no socket to close.
                pacServerSocket?.close()
            } catch (e: Exception) {
                // After a stop, the close-induced exception finds the flag already false and is
                // not logged.
                if (isPacServerRunning) {
                    onLog("[\u001B[31mPAC SERVER\u001B[0m] Сбой HTTP-сервера: " + e.message)
                }
            } finally {
                isPacServerRunning = false
            }
        }
    }

    private fun handlePacClient(socket: Socket, hostIp: String, socksPort: Int, httpPort: Int) {
        try {
            socket.use { client ->
                val writer = OutputStreamWriter(client.getOutputStream(), "UTF-8")
                val pacScript = """
                    function FindProxyForURL(url, host) {
                        if (shExpMatch(host, "127.0.0.1") || shExpMatch(host, "localhost") || shExpMatch(host, "192.168.*") || shExpMatch(host, "10.*")) {
                            return "DIRECT";
                        }
                        return "SOCKS5 $hostIp:$socksPort; PROXY $hostIp:$httpPort; DIRECT";
                    }
                """.trimIndent()
                val response = "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: application/x-ns-proxy-autoconfig\r\n" +
                        "Content-Length: " + pacScript.toByteArray(Charsets.UTF_8).size + "\r\n" +
                        "Connection: close\r\n\r\n" +
                        pacScript
                writer.write(response)
                // The writer buffers, so the flush must happen before use closes the socket, or
                // the response can be lost.
                writer.flush()
            }
        } catch (e: Exception) {
            Log.e("PechinkaPAC", "Error serving client: " + e.message)
        }
    }

    fun stopPacServer() {
        // The flag is cleared before closing, so the accept loop exits quietly instead of
        // reporting a failure.
        isPacServerRunning = false
        try { pacServerSocket?.close() } catch (e: Exception) {}
        pacServerSocket = null
    }
}
