/*
 * Runs an Android VPN that sends all IPv4 traffic through a TUN interface into a local SOCKS port
 * served by an engine started through IxsatiaCoreBridge. onStartCommand resolves the session
 * settings from the intent or saved preferences, saves them, starts the engine on an IO coroutine
 * and, if the returned port is positive, calls setupVpn. setupVpn establishes the interface and
 * launches a tun2socks child process that reads the TUN descriptor as its stdin. Each engine start
 * gets handleEngineExit as its exit callback, so an engine exit triggers a delayed restart with
 * the same settings until isClosing is set; only onStartCommand clears it again.
 */
package com.ixsatia.vpn.standalone.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import androidx.core.app.NotificationCompat
import com.ixsatia.vpn.standalone.R
import java.io.BufferedReader
import java.io.File
import java.io.FileDescriptor
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxsatiaVpnService : VpnService() {
    // Флаг-маяк для предотвращения задвоения вызовов закрытия
    @Volatile private var isClosing = false
    /**
     * Handle of the running tun2socks child; at most one is kept, since startTun2Socks stops the
     * previous one first.
     */
    private var tun2socksProcess: Process? = null
    private var vpnInterface: ParcelFileDescriptor? = null
    private val serviceScope = CoroutineScope(Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Registers this instance for VpnConnector; onDestroy clears it again.
        VpnConnector.serviceInstance = this
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // The channel id must match the one used in startForegroundNotification, or the
        // notification has no channel to post to.
        val channel = NotificationChannel("pechinka_vpn_channel", "Pechinka Stealth Shield", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun startForegroundNotification() {
        val notification = NotificationCompat.Builder(this, "pechinka_vpn_channel")
            .setSmallIcon(R.drawable.ic_qs_ixsatia_v11)
            .setContentTitle("Pechinka Stealth Shield")
            .setContentText("Защищенный туннель активен")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later, the foreground service type must be given explicitly. A VPN is exempt,
            // where a data-sync service would be time-limited.
            startForeground(2026, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            // The same notification id 2026 is used on both branches, so a repeated start replaces
            // the one notification.
            startForeground(2026, notification)
        }
    }

    /**
     * Passed to startEngine as its exit callback, and passed again on every restart, so the chain
     * continues until isClosing is true. If the engine fails to start on restart (port 0 or less),
     * the service stops itself.
     */
    fun handleEngineExit(configJson: String, logLevel: String, localPort: Int, useFakeDns: Boolean, hotspotVpn: Boolean, ruConfigJson: String, ruDomains: String) {
        if (isClosing) {
            // When the engine exits during shutdown, no restart happens; closeVpnInterface returns
            // at once if the interface was already closed.
            closeVpnInterface()
            return
        }

        IxsatiaCoreBridge.log("[\u001b[33mPHOENIX\u001b[0m] Воскрешение Xray ядра...")
        serviceScope.launch {
            delay(500)
            // A stop during the pause cancels the restart.
            if (isClosing) return@launch
            val newPort = IxsatiaCoreBridge.startEngine(applicationContext, configJson, logLevel, localPort, useFakeDns, hotspotVpn, ruConfigJson, ruDomains) {
                handleEngineExit(configJson, logLevel, localPort, useFakeDns, hotspotVpn, ruConfigJson, ruDomains)
            }
            
            if (newPort > 0) {
                // The interface usually still exists here, so setupVpn only restarts tun2socks
                // against the new port.
                setupVpn(newPort, useFakeDns, logLevel, hotspotVpn)
            } else {
                stopSelf()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A STOP request sets isClosing through closeVpnInterface, so a later engine exit is not
        // restarted.
        if (intent?.action == "STOP") {
            closeVpnInterface()
            stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        }

        // Re-arms restarts after a previous stop; closeVpnInterface stays a no-op until this
        // reset.
        isClosing = false
        startForegroundNotification()

        // A start request while the interface and engine are both up only refreshes the
        // notification.
        if (vpnInterface != null && IxsatiaCoreBridge.isEngineRunning) return START_STICKY

        val prefs = getSharedPreferences("pechinka_vpn_state", Context.MODE_PRIVATE)
        // Each setting is resolved as intent extra, then saved preference, then a default; on a
        // sticky restart the intent is null and only the preferences count.
        val currentConfig = intent?.getStringExtra("CONFIG_JSON") ?: prefs.getString("CONFIG_JSON", null) ?: "{}"
        
        // A LOCAL_PORT of -1 means the extra is absent. For example, an intent without it and no
        // saved port gives 10808.
        val currentLocalPort: Int = if (intent != null) {
            val p = intent.getIntExtra("LOCAL_PORT", -1)
            if (p != -1) p else prefs.getInt("LOCAL_PORT", 10808)
        } else {
            prefs.getInt("LOCAL_PORT", 10808)
        }
        
        // A missing extra (the tile's intent has none) falls back to the saved preference.
        val currentFakeDns: Boolean = intent?.getBooleanExtra("FAKE_DNS", prefs.getBoolean("FAKE_DNS", true)) ?: prefs.getBoolean("FAKE_DNS", true)
        val currentLogLevel = intent?.getStringExtra("LOG_LEVEL") ?: prefs.getString("LOG_LEVEL", null) ?: "INFO"
        val currentHotspot: Boolean = intent?.getBooleanExtra("HOTSPOT_VPN", prefs.getBoolean("HOTSPOT_VPN", false)) ?: prefs.getBoolean("HOTSPOT_VPN", false)
        val currentRuConfig = intent?.getStringExtra("RU_CONFIG_JSON") ?: prefs.getString("RU_CONFIG_JSON", "") ?: ""
        val currentRuDomains = intent?.getStringExtra("RU_DOMAINS") ?: prefs.getString("RU_DOMAINS", "") ?: ""

        // Saving the resolved values lets a restart with a null intent rebuild the same session.
        prefs.edit().apply {
            putString("CONFIG_JSON", currentConfig)
            putInt("LOCAL_PORT", currentLocalPort)
            putBoolean("FAKE_DNS", currentFakeDns)
            putString("LOG_LEVEL", currentLogLevel)
            putBoolean("HOTSPOT_VPN", currentHotspot)
            putString("RU_CONFIG_JSON", currentRuConfig)
            putString("RU_DOMAINS", currentRuDomains)
            apply()
        }

        serviceScope.launch {
            val actualPort = IxsatiaCoreBridge.startEngine(applicationContext, currentConfig, currentLogLevel, currentLocalPort, currentFakeDns, currentHotspot, currentRuConfig, currentRuDomains) {
                handleEngineExit(currentConfig, currentLogLevel, currentLocalPort, currentFakeDns, currentHotspot, currentRuConfig, currentRuDomains)
            }
            // A port of 0 or less means the engine did not start, so the service stops instead of
            // bringing up the interface.
            if (actualPort > 0) setupVpn(actualPort, currentFakeDns, currentLogLevel, currentHotspot) else stopSelf()
        }
        return START_STICKY
    }

    private fun closeVpnInterface() {
        // Makes repeated close calls no-ops, for example from the STOP path and then from
        // onDestroy.
        if (isClosing) return
        isClosing = true

        try {
            stopTun2Socks()
            vpnInterface?.close()
            vpnInterface = null
            IxsatiaCoreBridge.log("[\u001b[31mSYSTEM\u001b[0m] VPN интерфейс закрыт.")
        } catch (e: Throwable) {
        }
    }

    private fun setupVpn(localPort: Int, useFakeDns: Boolean, logLevel: String, hotspotVpn: Boolean) {
        // Hotspot clients get a PAC file pointing at the engine's SOCKS and HTTP inbounds.
        if (hotspotVpn) HotspotManager.startPacServer(HotspotManager.getHotspotGatewayIp(), localPort, localPort + 1) { IxsatiaCoreBridge.log(it) }
        // On a restart the existing interface is kept, and only tun2socks is reattached to the new
        // port.
        if (vpnInterface != null) {
            startTun2Socks(localPort, logLevel)
            return
        }
        try {
            val builder = Builder().setSession("PECHINKA SHIELD").setMtu(1500).addAddress("172.19.0.2", 24)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
            // Null makes the VPN follow the system default network.
            builder.setUnderlyingNetworks(null)
            if (useFakeDns) builder.addDnsServer("198.18.0.2") else builder.addDnsServer("1.1.1.1")
            builder.addRoute("0.0.0.0", 0)
            // establish can return null, and startTun2Socks then returns without starting
            // anything.
            vpnInterface = builder.establish()
            startTun2Socks(localPort, logLevel)
        } catch (e: Throwable) {
            IxsatiaCoreBridge.log("[\u001b[31mFATAL\u001b[0m] Сбой поднятия VpnService: ${e.message}")
        }
    }

    private fun startTun2Socks(localPort: Int, logLevel: String) {
        try {
            val vpn = vpnInterface ?: return
            val targetFd = vpn.fileDescriptor
            val nativeLibDir = File(applicationInfo.nativeLibraryDir)
            val executable = File(nativeLibDir, "libtun2socks.so")
            // If the bundled binary is missing, no tunnel process starts and nothing is logged.
            if (!executable.exists()) return

            stopTun2Socks()

            // Дескриптор TUN подставляется как stdin дочернего процесса (fd://0)
            val originalStdin = Os.dup(FileDescriptor.`in`)
            try {
                // This must happen before start(), because the child gets fd 0 as it stands at
                // launch time.
                Os.dup2(targetFd, OsConstants.STDIN_FILENO)
                val processBuilder = ProcessBuilder(executable.absolutePath, "-device", "fd://0", "-proxy", "socks5://127.0.0.1:$localPort", "-mtu", "1500", "-loglevel", if (logLevel == "DEBUG") "debug" else "info")
                // INHERIT keeps the child's stdin as this process's fd 0, which at this point is
                // the TUN descriptor.
                processBuilder.redirectInput(ProcessBuilder.Redirect.INHERIT)
                processBuilder.redirectErrorStream(true)
                processBuilder.environment()["TMPDIR"] = cacheDir.absolutePath
                tun2socksProcess = processBuilder.start()

                // Forwards each line of the child's merged stdout and stderr to the log; the
                // thread ends when the stream closes.
                Thread {
                    try {
                        val reader = BufferedReader(InputStreamReader(tun2socksProcess!!.inputStream))
                        var line: String?
                        while (reader.readLine().also { line = it } != null) IxsatiaCoreBridge.log("[\u001b[35mTUN2SOCKS\u001b[0m] ${line!!}")
                    } catch (e: Throwable) {}
                }.start()
            } finally {
                // Restores this process's own stdin whether or not the launch succeeded.
                Os.dup2(originalStdin, OsConstants.STDIN_FILENO)
                Os.close(originalStdin)
            }
        } catch (e: Throwable) {
            IxsatiaCoreBridge.log("[\u001b[31mERROR\u001b[0m] Сбой tun2socks: ${e.message}")
        }
    }

    private fun stopTun2Socks() {
        try {
            val proc = tun2socksProcess
            if (proc != null) {
                // Reads a field named pid from the Process object by reflection and sends SIGKILL;
                // if any step throws, the catch falls back to destroyForcibly.
                val pidField = proc.javaClass.getDeclaredField("pid")
                pidField.isAccessible = true
                val pid = pidField.getInt(proc)
                Os.kill(pid, OsConstants.SIGKILL)
            }
            tun2socksProcess = null
        } catch (e: Throwable) { tun2socksProcess?.destroyForcibly(); tun2socksProcess = null }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope first stops any pending restart coroutine before the interface and
        // engine are torn down.
        serviceScope.cancel()
        closeVpnInterface()
        try { IxsatiaCoreBridge.stopEngine() } catch (e: Throwable) {}
        VpnConnector.serviceInstance = null
    }
}
