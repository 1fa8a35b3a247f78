/*
 * Builds the VPN client's single Compose screen and starts or stops the engine from it. Profiles,
 * toggles, port, log level and spoof coordinates are read from two SharedPreferences files on
 * first composition, and each later change is written back straight away. The engine callback, the
 * location spoofer and the helpers below all get the same concurrent queue, and a loop moves its
 * lines into the visible log every 100 ms. On DISCONNECTED, the main button first gets system VPN
 * consent; executeSafeVpnStartup then resolves the server host and starts the foreground service,
 * and disconnectVpn sends it STOP and stops the engine and PAC server.
 */
package com.ixsatia.vpn.standalone.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsatia.vpn.standalone.location.LocationSpoofer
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * State here is held in remember blocks, so it survives recomposition but is rebuilt from
 * preferences when the composable leaves and re-enters composition. Preference reads inside
 * remember run only on that first composition.
 */
@Composable
fun VpnModule() {
    val ctx = LocalContext.current
    // Profiles and the selected id live in this file; shield toggles, port, log level and spoof
    // coordinates live in the second file.
    val prefs = ctx.getSharedPreferences("pechinka_vpn_profiles", Context.MODE_PRIVATE)
    val shieldPrefs = ctx.getSharedPreferences("ixsatia_shield_cfg", Context.MODE_PRIVATE)
    val scope = rememberCoroutineScope()

    val profiles = remember { mutableStateListOf<VpnProfile>() }
    val selectedProfileId = remember { mutableStateOf<String?>(null) }
    // The initial state comes from whether the engine already runs, so reopening the screen while
    // connected shows CONNECTED. Only CONNECTED or DISCONNECTED can come from here; the two
    // in-between states are set by the helpers.
    val vpnState = remember { mutableStateOf(if (IxsatiaCoreBridge.isEngineRunning) VpnState.CONNECTED else VpnState.DISCONNECTED) }
    // Tab keys are plain strings and must match the five-entry lists used by the tab row and by
    // the content when below.
    val currentTab = remember { mutableStateOf("RADAR") }

    val logs = remember { mutableStateListOf<String>() }
    // Callbacks and coroutines only add to this lock-free queue. Only the drain loop writes the
    // snapshot list, so the list is always changed from the composition's coroutine.
    val pendingLogs = remember { ConcurrentLinkedQueue<String>() }
    // valueOf throws if the stored text isn't a VpnLogLevel constant; a missing key reads as INFO.
    val logLevel = remember {
        mutableStateOf(
            VpnLogLevel.valueOf(shieldPrefs.getString("log_level", "INFO") ?: "INFO")
        )
    }

    val isLoadingSub = remember { mutableStateOf(false) }
    // Hoisted above the tab switch, so the log list keeps its scroll position across tab changes.
    val logListState = rememberLazyListState()

    val shieldFakeDns = remember { mutableStateOf(shieldPrefs.getBoolean("fake_dns", true)) }
    val shieldQuicKiller = remember { mutableStateOf(shieldPrefs.getBoolean("quic_killer", true)) }
    val shieldTlsFrag = remember { mutableStateOf(shieldPrefs.getBoolean("tls_frag", true)) }
    val shieldUtls = remember { mutableStateOf(shieldPrefs.getBoolean("utls_rot", true)) }
    val hotspotVpnEnabled = remember { mutableStateOf(shieldPrefs.getBoolean("hotspot_vpn", false)) }
    // Kept as text; executeSafeVpnStartup parses it at start, and runDiagnostics receives the same
    // state.
    val localSocksPort = remember { mutableStateOf(shieldPrefs.getInt("local_port", 10808).toString()) }

    // Created once, with a callback that pushes the spoofer's messages into the same pending queue
    // as the engine logs.
    val locationSpoofer = remember { LocationSpoofer(ctx) { pendingLogs.add(it) } }
    val customCoords = remember { mutableStateOf(shieldPrefs.getString("spoof_coords", "52.370216, 4.895168") ?: "52.370216, 4.895168") }
    // Not restored from preferences, so it is false on each new composition.
    val isSpoofing = remember { mutableStateOf(false) }

    // This result callback runs after the system consent dialog closes. On RESULT_OK it takes the
    // same startup path as the main button's already-consented branch.
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            executeSafeVpnStartup(profiles, scope, selectedProfileId, localSocksPort, pendingLogs, ctx, vpnState, shieldFakeDns, logLevel, hotspotVpnEnabled)
        } else {
            Toast.makeText(ctx, "Отказ в доступе к VPN", Toast.LENGTH_SHORT).show()
            vpnState.value = VpnState.DISCONNECTED
        }
    }

    // remember keeps a single instance, so the identity check in onDispose can tell this screen's
    // callback from one that was installed later.
    val logCallback = remember { AddToLogQueue(pendingLogs) }
    // When the screen leaves, the engine stops feeding a queue that nothing reads any more.
    DisposableEffect(Unit) { onDispose { if (IxsatiaCoreBridge.onLogCallback === logCallback) IxsatiaCoreBridge.onLogCallback = null } }
    // Installs the callback, then polls until the composition leaves and cancels the coroutine at
    // one of the delays.
    LaunchedEffect(Unit) {
        IxsatiaCoreBridge.onLogCallback = logCallback
        delay(100)
        while (true) {
            // Move at most 500 queued lines per tick into the visible log
            val logBuffer = mutableListOf<String>()
            // Caps each tick at 500 lines. For example, 1,200 queued lines arrive over three ticks
            // as 500, 500 and 200, so a burst never lands in one huge state change.
            while (logBuffer.size < 500) {
                val item = pendingLogs.poll() ?: break
                logBuffer.add(item)
            }
            if (logBuffer.isNotEmpty()) {
                logs.addAll(logBuffer)
                // Trims from the front so only the newest 2000 lines stay. At 2300 lines,
                // subList(0, 300) drops the 300 oldest.
                if (logs.size > 2000) {
                    logs.subList(0, logs.size - 2000).clear()
                }
            }
            delay(100)
        }
    }

    // Runs once per composition. The list was just created by remember and is empty, so loading
    // does not duplicate entries.
    LaunchedEffect(Unit) {
        val json = prefs.getString("profiles", "[]") ?: "[]"
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // getString throws if any of the three keys is missing. The catch then stops
                // loading, keeps the profiles added before the bad entry and skips the selection
                // step.
                profiles.add(VpnProfile(o.getString("id"), o.getString("name"), o.getString("configJson")))
            }
            val savedId = prefs.getString("selected_profile_id", null)
            // A saved id that is null or no longer in the list falls back to the first profile.
            // With no profiles, the selection stays null.
            if (profiles.any { it.id == savedId }) selectedProfileId.value = savedId
            else if (profiles.isNotEmpty()) selectedProfileId.value = profiles[0].id
        } catch (e: Exception) { }
    }

    // Recomputed on each recomposition. It is null when nothing matches the selection, and the
    // main button checks that before any start.
    val activeProfile = profiles.find { it.id == selectedProfileId.value }

    Column(Modifier.fillMaxSize().background(Color(0xFF050505)).padding(16.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title turns green only in CONNECTED; both in-between states show red here.
            Text(
                "PECHINKA STEALTH VPN",
                color = if (vpnState.value == VpnState.CONNECTED) Color(0xFF00FF00) else Color.Red,
                fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
            )
            // Status dot: yellow marks CONNECTING and DISCONNECTING.
            Box(Modifier.size(12.dp).background(
                when(vpnState.value) {
                    VpnState.CONNECTED -> Color(0xFF00FF00)
                    VpnState.DISCONNECTED -> Color.Red
                    else -> Color.Yellow
                }, CircleShape
            ))
        }
        Text(
            "L3 Hardware Capture + Anti-DPI Zero-Trace",
            color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(bottom=16.dp)
        )

        // The index comes from the same key list as the tabs below, so both lists must keep the
        // same order.
        ScrollableTabRow(
            selectedTabIndex = listOf("RADAR", "PROFILES", "SHIELD", "GPS-SPOOF", "LOGS").indexOf(currentTab.value),
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            containerColor = Color(0xFF050505),
            contentColor = Color(0xFFFF00FF),
            edgePadding = 0.dp
        ) {
            listOf("RADAR", "PROFILES", "SHIELD", "GPS-SPOOF", "LOGS").forEach { tab ->
                Tab(selected = currentTab.value == tab, onClick = { currentTab.value = tab }) {
                    // Each branch yields a label built from the current tab state, and the chosen
                    // label is then invoked with the tab's content scope.
                    when (tab) {
                        "RADAR" -> RadarTabLabel(currentTab)
                        "PROFILES" -> ProfilesTabLabel(currentTab)
                        "SHIELD" -> ShieldTabLabel(currentTab)
                        "GPS-SPOOF" -> GpsSpoofTabLabel(currentTab)
                        else -> LogsTabLabel(currentTab)
                    }(this)
                }
            }
        }

        // weight(1f) gives the tab body all height left under the header and tab row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (currentTab.value) {
                "RADAR" -> {
                    Column(Modifier.fillMaxSize()) {
                        Box(
                            Modifier.fillMaxWidth().height(160.dp).background(Color(0xFF111111), RoundedCornerShape(16.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // This when has no else branch, so it must cover every VpnState
                                // value.
                                Text(
                                    when(vpnState.value) { VpnState.CONNECTED -> "ЗАШИФРОВАНО"; VpnState.DISCONNECTED -> "ОТКРЫТО"; VpnState.CONNECTING -> "ПОДКЛЮЧЕНИЕ..."; VpnState.DISCONNECTING -> "ОТКЛЮЧЕНИЕ..." },
                                    color = when(vpnState.value) { VpnState.CONNECTED -> Color(0xFF00FF00); VpnState.DISCONNECTED -> Color.Red; else -> Color.Yellow },
                                    fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
                                )
                                Spacer(Modifier.height(8.dp))
                                // Shows the node name only when connected; with no active profile
                                // it shows the fallback text.
                                Text(
                                    if (vpnState.value == VpnState.CONNECTED) "УЗЕЛ: ${activeProfile?.name ?: "Активен"}" else "Трафик идет напрямую",
                                    color = Color.LightGray, fontSize = 12.sp, fontFamily = FontFamily.Monospace
                                )
                            }
                        }

                        Spacer(Modifier.height(24.dp))

                        // The button is enabled only in CONNECTED or DISCONNECTED. A press during
                        // a transition therefore cannot start or stop a second time.
                        Button(
                            onClick = {
                                if (activeProfile != null) {
                                    if (vpnState.value == VpnState.DISCONNECTED) {
                                        // prepare returns an Intent when the user still has to
                                        // grant VPN consent, and null when this app is already
                                        // prepared. In the null case startup runs at once, without
                                        // the launcher.
                                        val intent = VpnService.prepare(ctx)
                                        if (intent != null) vpnLauncher.launch(intent)
                                        else executeSafeVpnStartup(profiles, scope, selectedProfileId, localSocksPort, pendingLogs, ctx, vpnState, shieldFakeDns, logLevel, hotspotVpnEnabled)
                                    } else if (vpnState.value == VpnState.CONNECTED) {
                                        // The stop runs synchronously inside the click handler.
                                        disconnectVpn(ctx, pendingLogs, vpnState)
                                    }
                                } else {
                                    Toast.makeText(ctx, "Сначала импортируйте профиль во вкладке ПРОФИЛИ", Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(60.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = when(vpnState.value) { VpnState.CONNECTED -> Color(0xFF003300); VpnState.DISCONNECTED -> Color(0xFF330000); else -> Color(0xFF333300) }
                            ),
                            border = BorderStroke(1.dp, when(vpnState.value) { VpnState.CONNECTED -> Color(0xFF00FF00); VpnState.DISCONNECTED -> Color.Red; else -> Color.Yellow }),
                            enabled = vpnState.value == VpnState.CONNECTED || vpnState.value == VpnState.DISCONNECTED
                        ) {
                            Text(
                                when(vpnState.value) { VpnState.CONNECTED -> "ОТКЛЮЧИТЬ МАСКИРОВКУ"; VpnState.DISCONNECTED -> "АКТИВИРОВАТЬ МАСКИРОВКУ"; else -> "ОЖИДАНИЕ..." },
                                color = when(vpnState.value) { VpnState.CONNECTED -> Color(0xFF00FF00); VpnState.DISCONNECTED -> Color.Red; else -> Color.Yellow },
                                fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
                            )
                        }

                        // The diagnostics button appears only while CONNECTED. runDiagnostics runs
                        // in the screen's scope with the current port text.
                        if (vpnState.value == VpnState.CONNECTED) {
                            Spacer(Modifier.height(16.dp))
                            Button(
                                onClick = { scope.launch { runDiagnostics(ctx, pendingLogs, localSocksPort) } },
                                modifier = Modifier.fillMaxWidth().height(50.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF333300)),
                                border = BorderStroke(1.dp, Color.Yellow)
                            ) {
                                VpnModuleSingletons.diagnosticsButtonLabel(this)
                            }
                        }
                    }
                }

                "PROFILES" -> {
                    // These remember calls sit inside the PROFILES branch, so the typed URL and
                    // the fetching flag are discarded when another tab is shown.
                    val inputUrl = remember { mutableStateOf("") }
                    val isFetching = remember { mutableStateOf(false) }

                    Column(Modifier.fillMaxSize()) {
                        Text("УПРАВЛЕНИЕ ПОДПИСКАМИ / VLESS", color = Color(0xFF00AAFF), fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        Spacer(Modifier.height(12.dp))

                        OutlinedTextField(
                            value = inputUrl.value, onValueChange = { inputUrl.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color(0xFF00FF00), unfocusedTextColor = Color.White),
                            label = { VpnModuleSingletons.subscriptionFieldLabel() },
                            maxLines = 3
                        )
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = {
                                if (inputUrl.value.isNotBlank()) {
                                    // Set before the coroutine starts, so the button is disabled
                                    // and shows a spinner at once. Blank input does nothing.
                                    isFetching.value = true
                                    // The task object gets the URL, list, preferences, context,
                                    // fetch flag and selection, and is invoked inside the
                                    // coroutine.
                                    scope.launch { FetchSubscriptionTask(inputUrl, profiles, prefs, ctx, isFetching, selectedProfileId)() }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            enabled = !isFetching.value,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF003366))
                        ) {
                            if (isFetching.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = Color(0xFF00AAFF)
                                )
                            } else {
                                Text(
                                    "📥 ЗАГРУЗИТЬ / ДОБАВИТЬ ПРОФИЛИ",
                                    color = Color(0xFF00AAFF),
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        Spacer(Modifier.height(16.dp))
                        Divider(color = Color.DarkGray)
                        Spacer(Modifier.height(16.dp))

                        Text("ДОСТУПНЫЕ УЗЛЫ (${profiles.size}):", color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)

                        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp)) {
                            // Rows are addressed by index. ItemsContent builds each row from the
                            // shared list, selection and preferences and is invoked with the item
                            // scope and index.
                            items(profiles.size) { index ->
                                ItemsContent(profiles, selectedProfileId, prefs, profiles)(this, index)
                            }
                        }

                        if (profiles.isNotEmpty()) {
                            // Empties the list, clears the selection and rewrites the stored array
                            // as an empty JSON array.
                            Button(
                                onClick = { profiles.clear(); selectedProfileId.value = null; saveProfilesLocally(profiles, prefs) },
                                modifier = Modifier.fillMaxWidth().padding(top=8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF330000))
                            ) { VpnModuleSingletons.clearProfilesButtonLabel(this) }
                        }
                    }
                }

                "SHIELD" -> {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        Text("ANTI-DPI ЗАЩИТА", color = Color(0xFFFF00FF), fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        Spacer(Modifier.height(8.dp))

                        Row(Modifier.fillMaxWidth().padding(vertical=4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("TLS Fragmentation (Обход блокировок ТСПУ)", color = Color.White, fontSize = 12.sp)
                            // Each switch updates its state and writes back the key it was read
                            // from, so the value holds across restarts.
                            Switch(checked = shieldTlsFrag.value, onCheckedChange = { shieldTlsFrag.value = it; shieldPrefs.edit().putBoolean("tls_frag", it).apply() })
                        }
                        Row(Modifier.fillMaxWidth().padding(vertical=4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("Polymorphic uTLS (Ротация отпечатков)", color = Color.White, fontSize = 12.sp)
                            Switch(checked = shieldUtls.value, onCheckedChange = { shieldUtls.value = it; shieldPrefs.edit().putBoolean("utls_rot", it).apply() })
                        }
                        Row(Modifier.fillMaxWidth().padding(vertical=4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("QUIC/UDP Killer (Блокировка прослушки)", color = Color.White, fontSize = 12.sp)
                            Switch(checked = shieldQuicKiller.value, onCheckedChange = { shieldQuicKiller.value = it; shieldPrefs.edit().putBoolean("quic_killer", it).apply() })
                        }
                        Row(Modifier.fillMaxWidth().padding(vertical=4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("FakeDNS (Ликвидация DNS-утечек)", color = Color.White, fontSize = 12.sp)
                            // FakeDNS and Hotspot VPN are read when executeSafeVpnStartup builds
                            // the service intent.
                            Switch(checked = shieldFakeDns.value, onCheckedChange = { shieldFakeDns.value = it; shieldPrefs.edit().putBoolean("fake_dns", it).apply() })
                        }
                        Row(Modifier.fillMaxWidth().padding(vertical=4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("Hotspot VPN (Раздача VPN через точку доступа)", color = Color.White, fontSize = 12.sp)
                            Switch(checked = hotspotVpnEnabled.value, onCheckedChange = { hotspotVpnEnabled.value = it; shieldPrefs.edit().putBoolean("hotspot_vpn", it).apply() })
                        }
                    }
                }

                "GPS-SPOOF" -> {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        Text("GLOBAL LOCATION SPOOFER", color = Color(0xFF00FFFF), fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        Text("Подменяет координаты на уровне ядра (Mock Provider) с генерацией биологического дрейфа.", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top=4.dp, bottom=12.dp))

                        Card(modifier = Modifier.fillMaxWidth().padding(bottom=12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF111111)), border = BorderStroke(1.dp, Color(0xFF0088AA))) {
                            Column(Modifier.padding(12.dp)) {
                                // Edits change only the in-memory coordinates text.
                                OutlinedTextField(
                                    value = customCoords.value, onValueChange = { customCoords.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = Color(0xFF00FFFF),
                                        unfocusedTextColor = Color.White,
                                        focusedBorderColor = Color(0xFF00FFFF),
                                        unfocusedBorderColor = Color.DarkGray
                                    ),
                                    label = { VpnModuleSingletons.coordinatesFieldLabel() }
                                )

                                Spacer(Modifier.height(12.dp))

                                // The click handler is an object built from the spoofer, scope and
                                // both states, and it is rebuilt on each recomposition. isSpoofing
                                // also picks the button's colors.
                                Button(
                                    onClick = ToggleSpoofingAction(locationSpoofer, scope, isSpoofing, customCoords),
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = if(isSpoofing.value) Color(0xFF330000) else Color(0xFF003333)),
                                    border = BorderStroke(1.dp, if(isSpoofing.value) Color.Red else Color(0xFF00FFFF))
                                ) { with(SpoofingButtonLabel(isSpoofing)) { Content() } }
                            }
                        }
                    }
                }

                "LOGS" -> {
                    Column(Modifier.fillMaxSize()) {
                        SelectionContainer(
                            Modifier.weight(1f).fillMaxWidth()
                                .background(Color(0xFF0A0A0A), RoundedCornerShape(8.dp))
                                .border(1.dp, Color(0xFF222222))
                                .padding(8.dp)
                        ) {
                            // horizontalScroll lets long lines scroll sideways, and the hoisted
                            // list state keeps the vertical position.
                            LazyColumn(
                                Modifier.fillMaxSize().horizontalScroll(rememberScrollState()),
                                state = logListState
                            ) {
                                // The list content is built from the shared log list and invoked
                                // with the LazyListScope receiver.
                                VpnLogsListContent(logs)(this)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only id, name and configJson are stored for each profile.
 */
fun saveProfilesLocally(list: SnapshotStateList<VpnProfile>, sp: SharedPreferences) {
    // Writes the same three keys the loader reads, so saving and reloading restore each profile.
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
        // Every stop step shares one try block. If startService throws, the engine and PAC server
        // stop calls are skipped as well.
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
    selectedProfileId: MutableState<String?>,
    portText: MutableState<String>,
    consoleLogs: ConcurrentLinkedQueue<String>,
    context: Context,
    vpnState: MutableState<VpnState>,
    isShieldFakeDns: MutableState<Boolean>,
    logLevel: MutableState<VpnLogLevel>,
    isHotspotVpn: MutableState<Boolean>
) {
    // The profile is looked up from the selection at call time. A launcher result that arrives
    // after the consent dialog therefore uses whatever is selected then.
    val activeProfile = profiles.find { it.id == selectedProfileId.value }
    // Empty or non-numeric port text falls back to 10808, e.g. "abc" gives 10808.
    val localPort = portText.value.toIntOrNull() ?: 10808
    // With no profile matching the selected id, an empty JSON object "{}" is used.
    val jsonContent = activeProfile?.configJson ?: "{}"
    
    // Извлекаем адрес сервера из конфигурации
    val rawHost = IxsatiaCoreBridge.extractServerIp(jsonContent)

    // The scope is the screen's remembered coroutine scope, so leaving the screen cancels a
    // startup still waiting on DNS.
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
                        // getByName returns one address, and hostAddress gives its text form,
                        // which may be IPv6.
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
            // Uses the same "{}" fallback as jsonContent. The toggle and log level values are read
            // now, so later changes don't alter this intent.
            putExtra("CONFIG_JSON", activeProfile?.configJson ?: "{}")
            putExtra("LOCAL_PORT", localPort)
            putExtra("SERVER_IP", realIp)
            putExtra("FAKE_DNS", isShieldFakeDns.value)
            putExtra("LOG_LEVEL", logLevel.value.name)
            putExtra("HOTSPOT_VPN", isHotspotVpn.value)
        }

        try {
            // Requires API 26 or later. A service started this way has to call startForeground
            // within the system's time limit.
            context.startForegroundService(serviceIntent)
            // CONNECTED is set once the start request is accepted, not when the tunnel is actually
            // up.
            vpnState.value = VpnState.CONNECTED
        } catch (e: Exception) {
            // e.message can be null, and the template then prints it as "null".
            consoleLogs.add("[\u001b[31mFATAL\u001b[0m] Ошибка старта VpnService: ${e.message}")
            vpnState.value = VpnState.DISCONNECTED
        }
    }
}
