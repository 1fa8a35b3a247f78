/*
 * Copies each line of the engine process's standard output into the log with an XRAY tag.
 */
package com.ixsatia.vpn.standalone.vpn

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Чтение вывода Xray в лог.
 */
suspend fun readEngineOutput(process: Process) {
    try {
        val reader = BufferedReader(InputStreamReader(process.inputStream))
        while (IxsatiaCoreBridge.isEngineRunning || process.isAlive) {
            // readLine returns null at end of stream, which ends the loop even while the running
            // flag is still set; any exception ends reading silently.
            val line = reader.readLine() ?: break
            IxsatiaCoreBridge.log("[\u001B[36mXRAY\u001B[0m] $line")
        }
    } catch (e: Exception) {}
}
