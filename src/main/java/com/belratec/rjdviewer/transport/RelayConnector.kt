package com.belratec.rjdviewer.transport

import com.google.gson.Gson
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Conecta ao relay WAN.
 *
 * Protocolo de handshake:
 *   1. TCP connect → relay_host:relay_port
 *   2. Enviar: [4 bytes LE int32 = tamanho][JSON UTF-8 com sessionId e role]
 */
object RelayConnector {

    fun connect(
        relayHost: String,
        relayPort: Int,
        sessionId: String,
        role: String,
    ): Socket {
        val socket = Socket()
        socket.tcpNoDelay = true
        // Unlike the 3 s direct attempt, the relay gets 15 s to connect.
        socket.connect(InetSocketAddress(relayHost, relayPort), 15000)

        val bytes = gson.toJson(mapOf("sessionId" to sessionId, "role" to role)).toByteArray(Charsets.UTF_8)
        val out = socket.outputStream
        // Length prefix counts only the JSON bytes; e.g. a 40-byte JSON is sent as 28 00 00 00
        // then the 40 bytes.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.size).array())
        out.write(bytes)
        out.flush()
        // Returned right after the handshake is written; no reply from the relay is read here.
        return socket
    }

    private val gson = Gson()
}
