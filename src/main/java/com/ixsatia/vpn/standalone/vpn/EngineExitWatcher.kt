/*
 * Blocks until the engine process exits, then, only if it is still flagged as running, logs the
 * exit code, clears the flag and runs onExit on the main dispatcher.
 */
package com.ixsatia.vpn.standalone.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Мониторинг падения процесса Xray.
 */
suspend fun watchEngineExit(process: Process, onExit: () -> Unit) {
    // -1 is reported when waiting itself threw, such as on interruption.
    val exitCode = try {
        process.waitFor()
    } catch (e: Exception) { -1 }

    // An exit after isEngineRunning was already cleared is neither logged nor passed to onExit.
    if (IxsatiaCoreBridge.isEngineRunning) {
        IxsatiaCoreBridge.log("[\u001B[31mFATAL\u001B[0m] Движок Xray упал (Exit: $exitCode)")
        IxsatiaCoreBridge.isEngineRunning = false

        withContext(Dispatchers.Main) {
            onExit()
        }
    }
}
