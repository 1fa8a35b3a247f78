/*
 * Relays one client socket through an SSH exec channel running a remote pipe.py script, wrapping
 * client bytes in length-prefixed frames and unwrapping the frames that come back. Three IO
 * coroutines share the channel: one frames client data upstream, one reads frames downstream, and
 * one injects chaff frames. The two writers take a shared lock so their frames never interleave.
 * When either relay ends it closes both the socket and the channel, which unblocks the other
 * relay, and the chaff job is then cancelled.
 */
package com.ixsatia.vpn.standalone.vpn

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.Session
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.handleMuxBridgeConnection(session: Session, clientSocket: Socket) {
    var channel: ChannelExec? = null
    try {
        if (!session.isConnected) { clientSocket.close(); return }

        channel = session.openChannel("exec") as ChannelExec
        channel.setCommand("python3 pipe.py || python pipe.py")

        val clientIn = clientSocket.getInputStream()
        val clientOut = clientSocket.getOutputStream()
        val pipeIn = channel.inputStream
        val pipeOut = channel.outputStream

        // Connect waits up to 10000 ms; a failure falls to the outer catch, whose finally closes
        // the client socket.
        channel.connect(10000)

        // Frames on the pipe: 2-byte length, 1-byte type (0 = data, 1 = chaff), then payload.
        val muxWriteLock = Any()

        val jobToRemote = launch(Dispatchers.IO) {
            val output = DataOutputStream(pipeOut)
            // At 16384 bytes, any read count fits in the unsigned 2-byte length field, whose
            // maximum is 65535.
            val buffer = ByteArray(16384)
            try {
                while (isActive) {
                    val read = clientIn.read(buffer)
                    // A -1 marks client EOF; leaving the loop runs the finally, which closes both
                    // ends and so also stops the downstream relay.
                    if (read == -1) break

                    // Holding the lock keeps a frame's length, type and payload contiguous on the
                    // pipe, so a chaff frame cannot split them.
                    synchronized(muxWriteLock) {
                        output.writeShort(read)
                        output.writeByte(0x00)
                        output.write(buffer, 0, read)
                        output.flush()
                    }
                }
            } catch (_: Exception) {
            } finally {
                closeAll(clientSocket, channel)
            }
        }

        val jobToClient = launch(Dispatchers.IO) {
            val input = DataInputStream(pipeIn)
            try {
                while (isActive) {
                    // The length is 0..65535; an EOF partway through a frame throws EOFException,
                    // which the catch swallows before the finally closes everything.
                    val len = input.readUnsignedShort()
                    val type = input.readByte()
                    val payload = ByteArray(len)
                    input.readFully(payload)

                    // Only data frames are forwarded; chaff frames are dropped.
                    if (type == 0x00.toByte()) {
                        clientOut.write(payload)
                        clientOut.flush()
                    }
                }
            } catch (_: Exception) {
            } finally {
                closeAll(clientSocket, channel)
            }
        }

        // Sends random-sized junk frames at random intervals.
        val jobChaff = launch(Dispatchers.IO) {
            val output = DataOutputStream(pipeOut)
            val random = SecureRandom()
            try {
                while (isActive) {
                    // nextInt(401) yields 0..400, so frames are spaced 200..600 ms apart.
                    delay(200L + random.nextInt(401))
                    // Chaff payloads are 50..1000 bytes.
                    val len = 50 + random.nextInt(951)
                    val junk = ByteArray(len)
                    random.nextBytes(junk)

                    synchronized(muxWriteLock) {
                        output.writeShort(len)
                        output.writeByte(0x01)
                        output.write(junk)
                        output.flush()
                    }
                }
            } catch (_: Exception) {
            }
        }

        // The chaff job is cancelled only after both relays have finished.
        jobToRemote.join()
        jobToClient.join()
        jobChaff.cancel()

    } catch (e: Exception) {
        val msg = e.message ?: "Unknown"
        // Exceptions whose message contains "Socket closed" are treated as normal shutdown and are
        // not logged.
        if (!msg.contains("Socket closed", ignoreCase = true)) {
            IxsatiaCoreBridge.log("[ \u001B[31mPIPE ERROR\u001B[0m ] Сбой моста pipe.py: ${e.message}")
        }
    } finally {
        closeAll(clientSocket, channel)
    }
}

/**
 * Each close swallows its own exception, so a failing socket close still lets the channel
 * disconnect.
 */
private fun closeAll(socket: Socket, ch: ChannelExec?) {
    try { socket.close() } catch (_: Exception) {}
    try { ch?.disconnect() } catch (_: Exception) {}
}
