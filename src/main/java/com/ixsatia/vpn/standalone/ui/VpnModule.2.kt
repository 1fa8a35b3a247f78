package com.ixsatia.vpn.standalone.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsatia.vpn.standalone.vpn.HotspotManager
import com.ixsatia.vpn.standalone.vpn.IxsatiaCoreBridge
import com.ixsatia.vpn.standalone.vpn.IxsatiaVpnService
import com.ixsatia.vpn.standalone.vpn.VpnLogLevel
import com.ixsatia.vpn.standalone.vpn.VpnProfile
import com.ixsatia.vpn.standalone.vpn.VpnState
import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only id, name and configJson are stored for each profile.
 */
fun saveProfilesLocally(list: SnapshotStateList<VpnProfile>, sp: SharedPreferences) {
    val jsonArray = JSONArray()
    list.forEach { profile ->
        val obj = JSONObject().apply {
            put("id", profile.id)
            put("name", profile.name)
            put("configJson", profile.configJson)
        }
        jsonArray.put(obj)
    }
    // The whole list replaces the "profiles" key, and apply() writes it to disk asynchronously.
    sp.edit().putString("profiles", jsonArray.toString()).apply()
}

// Останавливает VpnService, движок и PAC-сервер
private fun disconnectVpn(
    context: Context,
    consoleLogs: ConcurrentLinkedQueue<String>,
    vpnState: MutableState<VpnState>
) {
    vpnState.value = VpnState.DISCONNECTING
    try {
        // Отправляем команду STOP в сервис
        val stopIntent = Intent(context, IxsatiaVpnService::class.java).apply {
            // The service receives the stop request as an intent action rather than through a
            // binding.
            action = "STOP"
        }
        context.startService(stopIntent)

        // Останавливаем движок
        IxsatiaCoreBridge.stopEngine()
        // Останавливаем локальный PAC-сервер
        HotspotManager.stopPacServer()
    } catch (e: Exception) {}
    
    // DISCONNECTED is set even when one of the stop steps throws.
    vpnState.value = VpnState.DISCONNECTED
    consoleLogs.add("[\u001b[31mSYSTEM\u001b[0m] Движок остановлен. VPN интерфейс уничтожен.")
}

// Запускает VpnService с параметрами активного профиля
private fun executeSafeVpnStartup(
    profiles: SnapshotStateList<VpnProfile>,
    scope: CoroutineScope,
    selectedProfileId: MutableState<String>,
    portText: MutableState<String>,
    consoleLogs: ConcurrentLinkedQueue<String>,
    context: Context,
    vpnState: MutableState<VpnState>,
    isShieldFakeDns: MutableState<Boolean>,
    logLevel: MutableState<VpnLogLevel>,
    isHotspotVpn: MutableState<Boolean>
) {
    val activeProfile = profiles.find { it.id == selectedProfileId.value }
    // Empty or non-numeric port text falls back to 10808, e.g. "abc" gives 10808.
    val localPort = portText.value.toIntOrNull() ?: 10808
    // With no profile matching the selected id, an empty JSON object "{}" is used.
    val jsonContent = activeProfile?.configJson ?: "{}"
    
    // Извлекаем адрес сервера из конфигурации
    val rawHost = IxsatiaCoreBridge.extractServerIp(jsonContent)

    scope.launch {
        vpnState.value = VpnState.CONNECTING
        consoleLogs.add("[\u001b[33mACTION\u001b[0m] 🟡 Запуск VpnService...")

        // Доменное имя сервера разрешаем в IP-адрес
        var realIp = rawHost
        try {
            // Only non-empty hosts that don't match the dotted four-number pattern are looked up.
            // An empty host is passed on as an empty string.
            if (rawHost.isNotEmpty() && !rawHost.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+"))) {
                // The lookup blocks, so it runs on the IO dispatcher. If it fails, the result is
                // null and realIp keeps the raw host.
                val fetchedIp = withContext(Dispatchers.IO) {
                    try {
                        InetAddress.getByName(rawHost).hostAddress
                    } catch (e: Exception) {
                        null
                    }
                }
                if (fetchedIp != null) {
                    realIp = fetchedIp
                }
            }
        } catch (e: Exception) {}

        // Запускаем VpnService
        val serviceIntent = Intent(context, IxsatiaVpnService::class.java).apply {
            putExtra("CONFIG_JSON", activeProfile?.configJson ?: "{}")
            putExtra("LOCAL_PORT", localPort)
            putExtra("SERVER_IP", realIp)
            putExtra("FAKE_DNS", isShieldFakeDns.value)
            putExtra("LOG_LEVEL", logLevel.value.name)
            putExtra("HOTSPOT_VPN", isHotspotVpn.value)
        }

        try {
            context.startForegroundService(serviceIntent)
            // CONNECTED is set once the start request is accepted, not when the tunnel is actually
            // up.
            vpnState.value = VpnState.CONNECTED
        } catch (e: Exception) {
            consoleLogs.add("[\u001b[31mFATAL\u001b[0m] Ошибка старта VpnService: ${e.message}")
            vpnState.value = VpnState.DISCONNECTED
        }
    }
}
