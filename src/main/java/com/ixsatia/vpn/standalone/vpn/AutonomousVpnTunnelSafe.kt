package com.ixsatia.vpn.standalone.vpn

import android.content.Context
import com.jcraft.jsch.JSch
import com.ixsatia.vpn.standalone.security.KeystoreManager
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Автономный SSH туннель (MUX) с повторными попытками занять порт (EADDRINUSE).
 */
suspend fun autonomousVpnTunnelSafe(context: Context, scope: CoroutineScope) {
    while (IxsatiaCoreBridge.isBridgeRequested && scope.isActive) {
        try {
            // Leftovers from the previous round are closed first, so the bind below does not
            // collide with a listener this code still holds.
            try { IxsatiaCoreBridge.bridgeServerSocket?.close() } catch(e:Exception){}
            try { IxsatiaCoreBridge.vpnTunnelSession?.disconnect() } catch(e:Exception){}
            IxsatiaCoreBridge.bridgeServerSocket = null
            IxsatiaCoreBridge.vpnTunnelSession = null

            val keyBytes = try {
                val encFile = File(context.filesDir, "ssh_master.enc")
                val ivFile = File(context.filesDir, "ssh_master.iv")
                // Both files must exist, or keyBytes becomes null and the function returns below
                // instead of retrying.
                if (!encFile.exists() || !ivFile.exists()) null else KeystoreManager.decrypt(ivFile.readBytes(), encFile.readBytes())
            } catch (e: Exception) {
                // This return leaves the whole function, not just this round, so no reconnect
                // follows.
                IxsatiaCoreBridge.log("[\u001B[31mFATAL\u001B[0m] Ключ Secure Enclave недоступен!"); return
            }
            if (keyBytes == null) { IxsatiaCoreBridge.log("[\u001B[33mWARN\u001B[0m] Файлы ключей отсутствуют, запуск прямого режима."); return }

            IxsatiaCoreBridge.log("[\u001B[33mACTION\u001B[0m] Подключение SSH к RegRu (Белый мост)...")
            val jsch = JSch()
            jsch.addIdentity("vpn_key", keyBytes, null, null)
            // The decrypted key bytes are overwritten with zeros once addIdentity has been given
            // them.
            keyBytes.fill(0)

            val bridgePrefs = context.getSharedPreferences("ixsatia_shield_cfg", Context.MODE_PRIVATE)
            // Host and port come from shared preferences, with defaults when they are unset.
            val session = jsch.getSession("tunnel_user", bridgePrefs.getString("bridge_host", "203.0.113.10"), bridgePrefs.getInt("bridge_port", 22))
            session.setConfig("StrictHostKeyChecking", "no")
            session.setConfig("TCPKeepAlive", "yes")
            session.serverAliveInterval = 15000
            session.serverAliveCountMax = 5
            // With no socket read timeout, a dead server is detected by keepalives: about 5
            // unanswered probes at 15 s each, roughly 75 s.
            session.timeout = 0
            session.setSocketFactory(IxsatiaCoreBridge.FastSocketFactory(context))
            session.connect(15000)
            
            // Rechecked after the blocking connect, because a stop or cancellation may have come
            // during it; the session is then dropped, not published.
            if (!scope.isActive || !IxsatiaCoreBridge.isBridgeRequested) { session.disconnect(); return }
            IxsatiaCoreBridge.vpnTunnelSession = session

            // Защита от EADDRINUSE (Ожидание освобождения порта 18880)
            var retryCount = 0
            var socketBound = false
            // Up to five binds one second apart; if the port frees before the third try,
            // retryCount is 2 and the loop exits with socketBound true.
            while (retryCount < 5 && !socketBound && scope.isActive && IxsatiaCoreBridge.isBridgeRequested) {
                try {
                    val ss = ServerSocket()
                    ss.reuseAddress = true
                    // The unbound socket is closed on failure so retries do not leak descriptors.
                    try { ss.bind(InetSocketAddress("127.0.0.1", 18880)) } catch (e: Exception) { ss.close(); throw e }
                    // The one-second accept timeout lets the loop below recheck the stop flag,
                    // scope and session state regularly.
                    ss.soTimeout = 1000
                    IxsatiaCoreBridge.bridgeServerSocket = ss
                    socketBound = true
                } catch (e: Exception) {
                    retryCount++
                    IxsatiaCoreBridge.log("[\u001B[33mWARN\u001B[0m] Порт 18880 занят. Попытка $retryCount/5...")
                    delay(1000)
                }
            }

            // The throw lands in the outer catch, so it is logged and the round retries after
            // cleanup.
            if (!socketBound) throw Exception("EADDRINUSE: Не удалось освободить порт 18880")
            val serverSocket = IxsatiaCoreBridge.bridgeServerSocket!!
            IxsatiaCoreBridge.log("[\u001B[32mSUCCESS\u001B[0m] Мост STDIN/STDOUT (pipe.py) на порту 18880 готов!")

            // Runs until a stop, a dropped session or a closed socket; any accept error other than
            // a timeout breaks out to cleanup.
            while (scope.isActive && IxsatiaCoreBridge.isBridgeRequested && session.isConnected && !serverSocket.isClosed) {
                try {
                    val clientSocket = serverSocket.accept()
                    clientSocket.tcpNoDelay = true
                    IxsatiaCoreBridge.handleMuxBridgeConnection(clientSocket, session, scope)
                } catch (te: SocketTimeoutException) { continue } catch (e: Exception) { break }
            }
        } catch (e: Exception) { IxsatiaCoreBridge.log("[\u001B[31mERROR\u001B[0m] Сбой SSH туннеля MUX: ${e.message}") }

        // Cleanup runs after normal exit and after caught errors; the early returns skip it, but
        // by then the shared fields are already null.
        try { IxsatiaCoreBridge.bridgeServerSocket?.close() } catch(e:Exception){}
        try { IxsatiaCoreBridge.vpnTunnelSession?.disconnect() } catch(e:Exception){}
        IxsatiaCoreBridge.bridgeServerSocket = null
        IxsatiaCoreBridge.vpnTunnelSession = null
        
        // Pauses only when another round will actually run.
        if (IxsatiaCoreBridge.isBridgeRequested && scope.isActive) {
             delay(3000)
        }
    }
}
