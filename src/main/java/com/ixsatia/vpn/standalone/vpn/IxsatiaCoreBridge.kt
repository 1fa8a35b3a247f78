/*
 * Runs a native Xray core and an SSH-based local bridge for the VPN, and rewrites proxy configs
 * for it. startEngine starts the engine on the IO dispatcher unless a live process is already
 * running. startAutonomousVpnTunnelSafe launches the bridge under a mutex so only one bridge job
 * is active. stopEngine tears down the same shared state in a fixed order: bridge flag, server
 * socket, SSH session, running flag, then the process. translateSingboxToXray rewrites a sing-box
 * style outbound JSON object into Xray's settings/streamSettings layout in place, and
 * extractServerIp reads the server address from either layout.
 */
package com.ixsatia.vpn.standalone.vpn

import android.content.Context
import android.util.Log
import com.jcraft.jsch.Session
import com.jcraft.jsch.SocketFactory
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object IxsatiaCoreBridge {

    // Read by the exit watcher's thread, which must see stopEngine clear it before the kill.
    @Volatile
    var isEngineRunning = false
        internal set
    /**
     * Port the engine listens on; startEngine returns it unchanged when the engine is already
     * alive.
     */
    var activePort = 10808
        internal set

    /**
     * Optional sink that log feeds every message to, in addition to logcat.
     */
    var onLogCallback: ((String) -> Unit)? = null

    internal var vpnTunnelSession: Session? = null
    internal var bridgeServerSocket: ServerSocket? = null
    /**
     * Set before the bridge mutex is taken and cleared by stopEngine, so both threads must see the
     * latest value.
     */
    @Volatile
    internal var isBridgeRequested = false
    private var autonomousBridgeJob: Job? = null
    /**
     * Makes the "is a bridge job active?" check and the launch of a new job one atomic step.
     */
    private val bridgeMutex = Mutex()
    /**
     * The process startEngine checks with isAlive and killZombieXray destroys.
     */
    internal var xrayProcess: Process? = null

    fun log(msg: String) {
        onLogCallback?.invoke(msg)
        Log.d("PechinkaVPN", msg)
    }

    /**
     * Looks for the core binary in the app's native library directory and tries to mark it
     * executable, ignoring failure. Returns true only if it exists and is executable afterwards.
     */
    fun isCoreInstalled(context: Context): Boolean {
        val file = File(context.applicationInfo.nativeLibraryDir, "libxraycore.so")
        if (file.exists() && !file.canExecute()) {
            try { file.setExecutable(true) } catch (_: Exception) {}
        }
        return file.exists() && file.canExecute()
    }

    /**
     * Reads only the first outbound, in this order: its top-level "server" (sing-box form), then
     * settings.vnext[0].address, then settings.servers[0].address. The value may be a hostname.
     * Example: {"outbounds":[{"settings":{"servers":[{"address":"h1"}]}}]} gives "h1". Missing
     * keys, an empty array or malformed JSON give "".
     */
    fun extractServerIp(configJson: String): String {
        return try {
            val json = JSONObject(configJson)
            val outbounds = json.optJSONArray("outbounds")
            if (outbounds != null && outbounds.length() > 0) {
                val out = outbounds.getJSONObject(0)
                var address = out.optString("server", "")

                if (address.isEmpty()) {
                    val vnextArray = out.optJSONObject("settings")?.optJSONArray("vnext")
                    if (vnextArray != null && vnextArray.length() > 0) {
                        address = vnextArray.getJSONObject(0).optString("address", "")
                    }
                }
                if (address.isEmpty()) {
                    val serversArray = out.optJSONObject("settings")?.optJSONArray("servers")
                    if (serversArray != null && serversArray.length() > 0) {
                        address = serversArray.getJSONObject(0).optString("address", "")
                    }
                }
                address
            } else ""
        } catch (_: Exception) { "" }
    }

    // Tries the preferred port first, then lets the system pick a free one.
    internal fun getFreePort(preferredPort: Int): Int {
        try {
            ServerSocket().use { s ->
                s.reuseAddress = true
                s.bind(InetSocketAddress("127.0.0.1", preferredPort))
                return preferredPort
            }
        } catch (_: Exception) {}

        return try {
            ServerSocket().use { s ->
                s.reuseAddress = true
                // Port 0 asks the OS for any free port; localPort is read before use closes the
                // socket.
                s.bind(InetSocketAddress("127.0.0.1", 0))
                s.localPort
            }
        } catch (_: Exception) {
            // If both binds fail, the preferred port is returned anyway.
            preferredPort
        }
    }

    /**
     * Treats the port as in use when a loopback TCP connect succeeds within 300 ms; a refusal,
     * timeout or any other error gives false.
     */
    internal fun isPortOpen(port: Int): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), 300)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * JSch socket factory for the SSH connection. protect() is VpnService's call that keeps a
     * socket's traffic outside the VPN tunnel; it is skipped if no service instance is set.
     */
    class FastSocketFactory(private val context: Context) : SocketFactory {
        override fun createSocket(host: String?, port: Int): Socket {
            val socket = Socket()
            VpnConnector.serviceInstance?.protect(socket)
            socket.tcpNoDelay = true
            socket.keepAlive = true
            // Connect has a 6 s timeout; on failure the socket is closed before the error is
            // rethrown.
            try { socket.connect(InetSocketAddress(host, port), 6000) } catch (e: Exception) { socket.close(); throw e }
            // Zero means reads block with no timeout once the connection is up.
            socket.soTimeout = 0
            return socket
        }

        override fun getInputStream(socket: Socket?): InputStream? = socket?.getInputStream()
        override fun getOutputStream(socket: Socket?): OutputStream? = socket?.getOutputStream()
    }

    /**
     * Returns at once; each accepted client is served by the two-argument overload in its own IO
     * coroutine within the given scope.
     */
    internal fun handleMuxBridgeConnection(clientSocket: Socket, session: Session, scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            handleMuxBridgeConnection(session, clientSocket)
        }
    }

    /**
     * The job runs in a new scope that is not tied to the caller, so it outlives this call. It
     * receives its own scope to launch work in. The flag is set even when a duplicate start is
     * skipped.
     */
    internal suspend fun startAutonomousVpnTunnelSafe(context: Context) {
        isBridgeRequested = true

        bridgeMutex.withLock {
            if (autonomousBridgeJob?.isActive == true) {
                log("[\u001B[33mSYSTEM\u001B[0m] Мост 18880 уже запущен, пропускаем дублирующий старт.")
                // Non-local return out of the inline withLock, leaving the running job in place.
                return
            }
            autonomousBridgeJob = CoroutineScope(Dispatchers.IO).launch {
                autonomousVpnTunnelSafe(context, this)
            }
        }
    }

    /**
     * A fresh random pick on every call, so each translated outbound can get a different
     * fingerprint.
     */
    private fun getPolymorphicUtlsFingerprint(): String {
        val fingerprints = listOf("chrome", "firefox", "safari", "ios", "android", "edge", "random", "randomized")
        return fingerprints.random()
    }

    // Converts a sing-box style outbound into Xray settings/streamSettings in place.
    internal fun translateSingboxToXray(out: JSONObject, shieldTlsFrag: Boolean, shieldUTls: Boolean, forceTag: String? = null) {
        // A vision flow can't carry TCP mux, so -1 keeps TCP out of it and only UDP goes through xudp.
        val mux = JSONObject(); mux.put("enabled", true); mux.put("concurrency", if (out.optString("flow", "").contains("vision", ignoreCase = true)) -1 else 16)
        mux.put("xudpConcurrency", 16); mux.put("xudpProxy", "auto"); out.put("mux", mux)

        // An outbound already in Xray form has only its mux replaced.
        if (out.has("settings") && out.has("streamSettings")) return

        val type = out.optString("type", "").lowercase()
        // Uses "protocol" if present, else the lowercased sing-box "type", else "vless".
        val protocol = out.optString("protocol", type).ifEmpty { "vless" }
        out.put("protocol", protocol)
        val targetTag = forceTag ?: out.optString("tag", "proxy"); out.put("tag", targetTag)

        // A missing server_port becomes 443, and so does a non-numeric one such as "abc".
        val addr = out.optString("server", ""); val port = out.optInt("server_port", 0).let { if (it != 0) it else out.optString("server_port", "443").toIntOrNull() ?: 443 }
        val uuid = out.optString("uuid", out.optString("password", "")); val flow = out.optString("flow", "")
        val userObj = JSONObject()

        // Trojan and shadowsocks authenticate by password, with shadowsocks defaulting to
        // aes-256-gcm. Other protocols use "id". Vless adds encryption "none" and adds the flow
        // only when one is set.
        if (protocol == "trojan" || protocol == "shadowsocks") {
            userObj.put("password", uuid); if (protocol == "shadowsocks") userObj.put("method", out.optString("method", "aes-256-gcm"))
        } else {
            userObj.put("id", uuid)
            if (protocol == "vless") { userObj.put("encryption", "none"); if (flow.isNotEmpty()) userObj.put("flow", flow) }
        }

        // Trojan and shadowsocks servers carry password and method themselves; vnext entries list users.
        val serverConfig = JSONObject().apply { put("address", addr); put("port", port); if (protocol == "trojan" || protocol == "shadowsocks") userObj.keys().forEach { put(it, userObj.get(it)) } else put("users", JSONArray().put(userObj)) }
        val settingsObj = JSONObject()
        if (protocol == "trojan" || protocol == "shadowsocks") settingsObj.put("servers", JSONArray().put(serverConfig))
        else settingsObj.put("vnext", JSONArray().put(serverConfig))
        out.put("settings", settingsObj)

        // "None" marks a missing server_name. TLS turns it into "" and the ws Host header skips
        // it.
        val tlsObj = out.optJSONObject("tls"); val streamSettings = JSONObject().apply { put("network", "tcp") }; val serverName = tlsObj?.optString("server_name", "None") ?: "None"

        if (tlsObj != null) {
            val realityObj = tlsObj.optJSONObject("reality")

            val alpnValue = tlsObj.opt("alpn")
            // Keeps a non-empty array and splits a comma string: "h2, http/1.1" becomes
            // ["h2","http/1.1"]. Anything else omits alpn.
            val finalAlpn = when {
                alpnValue is JSONArray && alpnValue.length() > 0 -> alpnValue
                alpnValue is String -> {
                    val arr = JSONArray()
                    alpnValue.split(",").forEach { arr.put(it.trim()) }
                    arr
                }
                else -> null
            }

            // An empty string means no fingerprint key is written. A "ws" value in the outbound's
            // own "network" field gets a fixed "randomized" fingerprint.
            val fingerprint = if (shieldUTls) {
                val wsTransportType = out.optString("network", "tcp")
                if (wsTransportType == "ws") "randomized" else getPolymorphicUtlsFingerprint()
            } else ""

            // A reality block selects reality security; otherwise plain TLS is used, with ECH
            // enabled.
            if (realityObj != null) {
                streamSettings.put("security", "reality")
                val realitySettings = JSONObject().apply {
                    put("serverName", serverName)
                    put("publicKey", realityObj.optString("public_key", ""))
                    put("shortId", realityObj.optString("short_id", ""))
                    val spider = realityObj.optString("spider_x", "/")
                    put("spiderX", spider.ifEmpty { "/" })
                    if (fingerprint.isNotEmpty()) put("fingerprint", fingerprint)
                    finalAlpn?.let { put("alpn", it) }
                }
                streamSettings.put("realitySettings", realitySettings)
            } else {
                streamSettings.put("security", "tls")
                val tlsSettings = JSONObject().apply {
                    put("serverName", if (serverName != "None") serverName else "")
                    if (fingerprint.isNotEmpty()) put("fingerprint", fingerprint)
                    finalAlpn?.let { put("alpn", it) }
                    put("ech", JSONObject().put("enabled", true))
                }
                streamSettings.put("tlsSettings", tlsSettings)
            }
        }

        // The transport type overrides the default "tcp" network, but only ws gets extra settings:
        // path defaults to "/" and Host comes from the server name if not given.
        out.optJSONObject("transport")?.let { transport ->
            val transportType = transport.optString("type", "tcp")
            streamSettings.put("network", transportType)
            if (transportType == "ws") {
                streamSettings.put("wsSettings", JSONObject().apply {
                    put("path", transport.optString("path", "/"))
                    val headers = transport.optJSONObject("headers") ?: JSONObject()
                    if (!headers.has("Host") && serverName != "None") headers.put("Host", serverName)
                    if (headers.length() > 0) put("headers", headers)
                })
            }
        }

        val sockopt = JSONObject().apply {
            put("tcpNoDelay", true)
            put("tcpKeepAliveInterval", 15)
            put("tcpKeepAliveIdle", 15)
            // Sends the dial through the outbound tagged "frag-out", only when fragmentation is on
            // and the flow is not vision.
            if (shieldTlsFrag && !flow.contains("vision", ignoreCase = true)) put("dialerProxy", "frag-out")
        }
        streamSettings.put("sockopt", sockopt)

        out.put("streamSettings", streamSettings)

        // Drops the sing-box keys so that only the Xray fields plus tag, protocol and mux remain.
        val keysToRemove = listOf("type", "server", "server_port", "uuid", "password", "flow", "tls", "transport", "method")
        for (key in keysToRemove) {
            out.remove(key)
        }
    }

    /**
     * Destroys the tracked process, then kills any remaining process with the binary's name,
     * waiting for the shell to finish. Any error ends it silently, skipping the log line.
     */
    internal fun killZombieXray() {
        try {
            xrayProcess?.destroyForcibly()
            xrayProcess = null
            Runtime.getRuntime().exec(arrayOf("sh", "-c", "killall -9 libxraycore.so 2>/dev/null")).waitFor()
            log("[\u001B[32mSYSTEM\u001B[0m] Нативный процесс Xray чисто уничтожен.")
        } catch (_: Exception) {}
    }

    /**
     * Returns activePort without restarting only when the flag is set and the process is alive; a
     * set flag with a dead process starts again.
     */
    suspend fun startEngine(
        context: Context, configJson: String, logLevel: String, requestedPort: Int,
        useFakeDns: Boolean, hotspotVpn: Boolean, ruConfigJson: String, ruDomains: String, onExit: () -> Unit
    ): Int {
        if (isEngineRunning && xrayProcess?.isAlive == true) return activePort
        return withContext(Dispatchers.IO) {
            startEngineBody(context, configJson, requestedPort, hotspotVpn, logLevel, useFakeDns, onExit)
        }
    }

    /**
     * The flag is cleared first so the bridge sees the stop request. Closing the server socket
     * makes any blocked accept throw. The engine is marked stopped before it is killed, so the exit
     * watcher does not take the kill for a crash and restart it.
     */
    fun stopEngine() {
        // The outer try makes stopEngine never throw, and each close has its own try, so a failure
        // does not skip the later steps.
        try {
            isBridgeRequested = false
            try { bridgeServerSocket?.close() } catch (_: Exception) {}
            try { vpnTunnelSession?.disconnect() } catch (_: Exception) {}
            bridgeServerSocket = null
            vpnTunnelSession = null
            isEngineRunning = false
            killZombieXray()
        } catch (_: Exception) {}
    }
}
