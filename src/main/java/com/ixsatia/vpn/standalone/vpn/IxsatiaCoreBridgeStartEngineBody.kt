/*
 * Starts the bundled Xray binary as a child process on a freshly built config and returns its
 * SOCKS port, or 0 on failure. The incoming JSON keeps only its outbounds and other untouched
 * keys: dns, fakedns, routing and inbounds are rebuilt from scratch, with toggles read from shared
 * preferences. After config.json is written and the process started, two IO coroutines read its
 * output and watch for its exit. Shared state lives on IxsatiaCoreBridge: activePort, xrayProcess
 * and isEngineRunning.
 */
package com.ixsatia.vpn.standalone.vpn

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun CoroutineScope.startEngineBody(
    context: Context,
    configJson: String,
    requestedPort: Int,
    hotspotVpn: Boolean,
    logLevel: String,
    useFakeDns: Boolean,
    onExit: () -> Unit,
): Int { return try {
    val nativeLibDir = File(context.applicationInfo.nativeLibraryDir)
    val xrayBin = File(nativeLibDir, "libxraycore.so")

    // This early return leaves isEngineRunning unchanged, unlike the other failure paths.
    if (!xrayBin.exists()) {
        IxsatiaCoreBridge.log("[\u001B[31mERROR\u001B[0m] libxraycore.so не найден!")
        return 0
    }

    // Any earlier engine is cleared before a new one binds its ports.
    IxsatiaCoreBridge.killZombieXray()
    delay(200)

    // This is a plain substring match on the whole config text. The poll runs at most 15 rounds of
    // 400 ms, about 6 s, and carries on even if the port never opens.
    if (configJson.contains("18880")) {
        IxsatiaCoreBridge.startAutonomousVpnTunnelSafe(context)
        // Wait for the local tunnel port to come up
        for (w in 0..14) {
            if (IxsatiaCoreBridge.isPortOpen(18880)) break
            delay(400)
        }
    }

    // The HTTP inbound below takes activePort + 1, so 10808 gives SOCKS 10808 and HTTP 10809.
    IxsatiaCoreBridge.activePort = IxsatiaCoreBridge.getFreePort(requestedPort)
    val runtimeDir = File(context.filesDir, "xray_core").apply { if (!exists()) mkdirs() }
    val shieldPrefs = context.getSharedPreferences("ixsatia_shield_cfg", Context.MODE_PRIVATE)
    // All four toggles default to true when unset.
    val isAdBlock = shieldPrefs.getBoolean("ad_block", true)
    val isFragment = shieldPrefs.getBoolean("tls_frag", true)
    val isUtlsEnabled = shieldPrefs.getBoolean("utls_rot", true)
    val isQuicKiller = shieldPrefs.getBoolean("quic_killer", true)

    // Malformed JSON throws, so the start fails below with the parse error logged.
    val rootJson = JSONObject(configJson)
    // Removing these first lets the sections written below fully replace the incoming ones.
    listOf("dns", "fakedns", "routing", "inbounds").forEach { rootJson.remove(it) }

    // Only the exact string DEBUG maps to info. Every other value gives warning.
    rootJson.put("log", JSONObject().apply { put("loglevel", if (logLevel == "DEBUG") "info" else "warning"); put("access", "none") })

    val dnsServers = JSONArray()
    if (useFakeDns) {
        rootJson.put("fakedns", JSONArray().put(JSONObject().apply { put("ipPool", "198.18.0.0/15"); put("poolSize", 65535) }))
        dnsServers.put("fakedns")
    }
    dnsServers.put(if (isAdBlock) "quic://dns.adguard-dns.com" else "quic://dns.cloudflare.com")
    rootJson.put("dns", JSONObject().apply { put("servers", dnsServers); put("queryStrategy", "UseIPv4") })

    val outbounds = rootJson.optJSONArray("outbounds") ?: JSONArray().also { rootJson.put("outbounds", it) }
    // Each existing outbound is converted in place and given the tag proxy, which the catch-all
    // routing rule targets.
    for (i in 0 until outbounds.length()) IxsatiaCoreBridge.translateSingboxToXray(outbounds.getJSONObject(i), isFragment, isUtlsEnabled, "proxy")

    outbounds.put(JSONObject().apply { put("protocol", "blackhole"); put("tag", "block") })
    outbounds.put(JSONObject().apply { put("protocol", "freedom"); put("tag", "direct") })
    outbounds.put(JSONObject().apply { put("protocol", "dns"); put("tag", "dns-out") })
    if (isFragment) {
        outbounds.put(JSONObject().apply {
            put("protocol", "freedom"); put("tag", "frag-out")
            // The TLS ClientHello is split into 10–30 byte pieces sent 10–20 ms apart.
            put("settings", JSONObject().apply { put("domainStrategy", "UseIPv4"); put("fragment", JSONObject().apply { put("packets", "tlshello"); put("length", "10-30"); put("interval", "10-20") }) })
        })
    }

    // Hotspot mode listens on all interfaces so other devices can reach both proxies.
    val bindAddr = if (hotspotVpn) "0.0.0.0" else "127.0.0.1"
    rootJson.put("inbounds", JSONArray().apply {
        put(JSONObject().apply { put("tag", "socks-in"); put("port", IxsatiaCoreBridge.activePort); put("listen", bindAddr); put("protocol", "socks"); put("settings", JSONObject().apply { put("auth", "noauth"); put("udp", true) }) })
        put(JSONObject().apply { put("tag", "http-in"); put("port", IxsatiaCoreBridge.activePort + 1); put("listen", bindAddr); put("protocol", "http"); put("settings", JSONObject().apply { put("allowTransparent", false) }) })
    })
    rootJson.put("routing", JSONObject().apply {
        put("domainStrategy", "IPIfNonMatch"); put("rules", JSONArray().apply {
            // The UDP 443/80 rule must come before the catch-all, so it blocks QUIC before the
            // proxy rule can match.
            if (isQuicKiller) put(JSONObject().apply { put("type", "field"); put("port", "443,80"); put("network", "udp"); put("outboundTag", "block") })
            put(JSONObject().apply { put("type", "field"); put("network", "tcp,udp"); put("outboundTag", "proxy") })
        })
    })

    val cfgFile = File(runtimeDir, "config.json").apply { writeText(rootJson.toString(2).replace("\\/", "/")) }
    val pb = ProcessBuilder(xrayBin.absolutePath, "run", "-c", cfgFile.absolutePath).apply {
        // Merging stderr lets the single output reader see every line.
        directory(runtimeDir); redirectErrorStream(true); environment()["TMPDIR"] = context.cacheDir.absolutePath
    }

    val p = pb.start()
    IxsatiaCoreBridge.xrayProcess = p

    // These fresh scopes are not tied to the caller, so the readers outlive this call.
    CoroutineScope(Dispatchers.IO).launch { readEngineOutput(p) }
    CoroutineScope(Dispatchers.IO).launch { watchEngineExit(p, onExit) }

    // A process still alive after 800 ms counts as started. A later exit is handled by
    // watchEngineExit.
    delay(800)
    if (!p.isAlive) { IxsatiaCoreBridge.isEngineRunning = false; return 0 }

    IxsatiaCoreBridge.isEngineRunning = true
    IxsatiaCoreBridge.log("[\u001B[32mSYSTEM\u001B[0m] \uD83D\uDFE2 XRAY ENGINE АКТИВЕН (SOCKS5:${IxsatiaCoreBridge.activePort} / HTTP:${IxsatiaCoreBridge.activePort + 1})")
    IxsatiaCoreBridge.activePort
} catch (e: Exception) {
    // This catches malformed JSON, file write errors and process start failures.
    IxsatiaCoreBridge.log("[\u001B[31mERROR\u001B[0m] Ошибка запуска Xray: ${e.message}")
    IxsatiaCoreBridge.isEngineRunning = false
    0
} }
