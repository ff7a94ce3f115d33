package com.belratec.rjdviewer.transport

import com.belratec.rjdviewer.data.model.DataEndpoint
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Caminho de conexão único:
 *
 * 1. Tenta TCP direto ao IP interno do host (LAN)
 * 2. Se falhar/não houver IP local → fallback para relay WAN com sessionId
 */
object HostConnector {

    /** Tenta TCP direto ao host na LAN */
    fun connectDirect(host: String, port: Int, timeoutMs: Int = 3000): Socket {
        val socket = Socket()
        // Nagle is off so small input packets go out at once instead of waiting to be batched.
        socket.tcpNoDelay = true
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        return socket
    }

    /**
     * Conecta ao host usando o melhor caminho disponível:
     * - LAN se hostAddress e porta estiverem preenchidos e o host for alcançável
     * - Relay WAN como fallback
     */
    fun connectViaEndpoint(endpoint: DataEndpoint): Socket {
        // LAN primeiro
        if (endpoint.hostAddress.isNotBlank() && endpoint.port > 0) {
            // Any exception from the direct attempt, including the 3 s timeout, falls through to
            // the relay; the LAN error is not reported.
            try {
                return connectDirect(endpoint.hostAddress, endpoint.port)
            } catch (e: Exception) {
                // LAN não alcançável — usa relay
            }
        }
        // Relay WAN com sessionId
        val relayHost = endpoint.relayAddress.ifBlank { "localhost" }
        // A relay port of zero or below means unset; 5143 is then used, paired with "localhost"
        // when no relay address is given.
        val relayPort = if (endpoint.relayPort > 0) endpoint.relayPort else 5143
        return RelayConnector.connect(relayHost, relayPort, endpoint.sessionId, "supporter")
    }
}
