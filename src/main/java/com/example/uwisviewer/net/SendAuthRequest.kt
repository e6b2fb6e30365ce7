/*
 * Sends one auth request as a single UDP datagram from a new socket and reports success or failure
 * through the service's status messages. Any exception is caught, and the socket is closed in
 * every case.
 */
package com.example.uwisviewer.net

import com.example.uwisviewer.wire.PacketRouter
import kotlinx.coroutines.CoroutineScope
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * AuthRequest を UDP で送出する。
 * payload: [levelReq(1)][Password(最大16bytes, ISO-8859-1)]
 * cmdCode=224, nonce をパケット生成に渡す
 */
internal class SendAuthRequest(
    private val password: String,
    private val service: UwisForegroundService,
    private val nonce: Int,
    private val targetIp: String,
    private val levelReq: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var sock: DatagramSocket? = null
        try {
            // The payload is always 17 bytes. ISO-8859-1 gives one byte per character, so a
            // password is cut at 16 bytes. A shorter password leaves zero padding; e.g. "abc"
            // fills bytes 1 to 3 and leaves 4 to 16 as zero.
            val pw = try { password.toByteArray(Charsets.ISO_8859_1) } catch (_: Exception) { password.toByteArray(Charsets.UTF_8) }
            val payload = ByteArray(1 + 16)
            // Only the low 8 bits of levelReq are kept, e.g. 257 becomes 1.
            payload[0] = (levelReq and 0xFF).toByte()
            val copyLen = minOf(16, pw.size)
            System.arraycopy(pw, 0, payload, 1, copyLen)

            val packet = service.buildPacket(UwisForegroundService.CMD_AUTH_REQUEST, 1, payload, nonce)
            sock = DatagramSocket().apply {
                reuseAddress = true
                // When a binder is set, it gets the socket before anything is sent.
                PacketRouter.socketBinder?.invoke(this)
            }
            val target = DatagramPacket(packet, packet.size, InetSocketAddress(InetAddress.getByName(targetIp), UwisForegroundService.UNIT_PORT))
            sock.send(target)
            service.sendStatus("AuthRequest sent")
        } catch (e: Exception) {
            service.sendStatus("AuthRequest failed")
        } finally {
            runCatching { sock?.close() }
        }
    }
}
