/*
 * Frames packets over a pair of byte streams. Each packet is a 4-byte little-endian length
 * followed by that many bytes, the first of which is a type byte. readPacket returns the type and
 * the rest, and parseFrame splits a frame payload into width, height and JPEG. sendInput wraps a
 * JSON message as a MSG_INPUT packet. Writes share one lock; reads take none.
 */
package com.belratec.rjdviewer.transport

import com.google.gson.Gson
import com.belratec.rjdviewer.data.model.RemoteInputMessage
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SessionTransport(
    private val input: InputStream,
    private val output: OutputStream,
) {
    private val gson = Gson()
    private val writeLock = Any()

    data class Packet(val type: Byte, val payload: ByteArray)
    data class Frame(val width: Int, val height: Int, val jpeg: ByteArray)

    suspend fun readPacket(): Packet? {
        val header = readExact(4) ?: return null
        val totalLen = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).int
        // The length includes the type byte, so it must be at least 1. For example, the header 05
        // 00 00 00 means one type byte plus 4 payload bytes. A zero, negative or over-64-MiB
        // length throws before anything is allocated.
        require(totalLen in 1..MAX_PACKET_SIZE) { "Pacote inválido." }
        // Returns null when the stream ends partway through a packet.
        val payload = readExact(totalLen) ?: return null
        return Packet(payload[0], payload.copyOfRange(1, payload.size))
    }

    /**
     * Needs at least 8 bytes. A shorter payload makes ByteBuffer.wrap throw
     * IndexOutOfBoundsException.
     */
    fun parseFrame(payload: ByteArray): Frame {
        val width = ByteBuffer.wrap(payload, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val height = ByteBuffer.wrap(payload, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val jpeg = payload.copyOfRange(8, payload.size)
        return Frame(width, height, jpeg)
    }

    fun sendInput(message: RemoteInputMessage) {
        sendJson(MSG_INPUT, message)
    }

    private fun sendJson(type: Byte, message: Any) {
        val json = gson.toJson(message).toByteArray(Charsets.UTF_8)
        val payload = ByteArray(json.size + 1)
        payload[0] = type
        json.copyInto(payload, 1)
        sendPacket(payload)
    }

    private fun sendPacket(payload: ByteArray) {
        // The length counts the type byte, which matches what readPacket expects.
        val header = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.size).array()
        // The lock keeps the header and body of concurrent sends from interleaving on the stream.
        synchronized(writeLock) {
            output.write(header)
            output.write(payload)
            output.flush()
        }
    }

    private fun readExact(size: Int): ByteArray? {
        val buffer = ByteArray(size)
        var offset = 0
        while (offset < size) {
            // read may return fewer bytes than asked, so the loop repeats until the buffer is
            // full. End of stream discards the partial bytes and returns null.
            val read = input.read(buffer, offset, size - offset)
            if (read < 0) return null
            offset += read
        }
        return buffer
    }

    companion object {
        const val MSG_FRAME: Byte = 1
        const val MSG_INPUT: Byte = 2

        private const val MAX_PACKET_SIZE = 64 * 1024 * 1024
    }
}
