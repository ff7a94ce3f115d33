/*
 * Opens a WebSocket media channel and joins a session, then unpacks incoming video frames and
 * sends input events back. Once the socket opens, it sends a JSON message with sessionId, role and
 * the normalized clientId, and a text "ok" reply completes the join. connectAwait suspends until
 * that reply, a close, a failure, or 15 seconds, whichever comes first. The socket field is shared
 * by connectAwait, sendInput and disconnect, and the open flag, set only by "ok", gates sendInput.
 */
package com.belratec.rjdviewer.transport

import com.google.gson.Gson
import com.belratec.rjdviewer.data.model.RemoteInputMessage
import com.belratec.rjdviewer.util.ClientIdHelper
import com.belratec.rjdviewer.util.ServerUrlHelper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class MediaWebSocketClient(
    private val onFrame: (width: Int, height: Int, jpeg: ByteArray) -> Unit,
    private val onClosed: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val gson = Gson()
    /**
     * A read timeout of 0 disables it, so a quiet stream between frames is not dropped; the
     * 20-second pings keep checking the link instead.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .build()

    private var socket: WebSocket? = null
    private val open = AtomicBoolean(false)

    suspend fun connectAwait(
        serverUrl: String,
        sessionId: String,
        role: String,
        clientId: String,
    ) {
        if (clientId.isBlank()) throw IllegalArgumentException("ID do técnico inválido para o canal de vídeo.")
        // Closes any previous channel before a new socket replaces the field.
        disconnect()
        val canonicalClientId = normalizeClientId(clientId)
        val url = ServerUrlHelper.toWebSocketMediaUrl(serverUrl)
        val request = Request.Builder().url(url).build()
        val handshake = CompletableDeferred<Unit>()

        // The limit covers both opening the socket and waiting for "ok". On timeout the
        // cancellation reaches the catch below, which closes the socket and rethrows.
        withTimeout(15_000L) {
            val ws = http.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        val payload = gson.toJson(
                            mapOf(
                                "sessionId" to sessionId,
                                "role" to role,
                                "clientId" to canonicalClientId,
                            )
                        )
                        webSocket.send(payload)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Only the first "ok" counts; any other text message is ignored.
                        if (text.equals("ok", ignoreCase = true) && !handshake.isCompleted) {
                            open.set(true)
                            handshake.complete(Unit)
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        handleBinary(bytes.toByteArray())
                    }

                    // A close from the peer before "ok" fails the pending join. The close is
                    // answered with code 1000, then reported through onClosed.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        open.set(false)
                        val msg = reason.ifBlank { "Canal fechado" }
                        if (!handshake.isCompleted) {
                            handshake.completeExceptionally(IllegalStateException(msg))
                        }
                        webSocket.close(1000, null)
                        onClosed(msg)
                    }

                    // Reports through onError and fails a pending join; onClosed is not called on
                    // this path.
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        open.set(false)
                        val msg = t.message ?: "Falha no canal de mídia"
                        onError(msg)
                        if (!handshake.isCompleted) {
                            handshake.completeExceptionally(IllegalStateException(msg, t))
                        }
                    }
                }
            )
            // Stored before awaiting, so that disconnect in the catch can close a socket that
            // never finished joining.
            socket = ws
            try {
                handshake.await()
            } catch (error: Exception) {
                // A join that timed out or failed leaves no socket behind, and a late "ok" is
                // ignored.
                handshake.cancel()
                disconnect()
                throw error
            }
        }
    }

    /**
     * Falls back to the trimmed id when ClientIdHelper.normalize throws, so a join is not aborted
     * by normalization alone.
     */
    private fun normalizeClientId(clientId: String): String {
        return try {
            ClientIdHelper.normalize(clientId)
        } catch (_: Exception) {
            clientId.trim()
        }
    }
    // Quadro: [tipo][largura int32 LE][altura int32 LE][jpeg]
    private fun handleBinary(data: ByteArray) {
        if (data.isEmpty()) return
        // Only MSG_FRAME is handled; any other type byte is dropped silently.
        when (data[0]) {
            MSG_FRAME -> {
                // Nine bytes are one type byte plus two int32 values. A message of exactly 9 bytes
                // yields an empty jpeg, which is then dropped.
                if (data.size < 9) return
                val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                // Skips the type byte so that width is read from offset 1 and height from offset
                // 5.
                bb.get()
                val width = bb.int
                val height = bb.int
                val jpeg = data.copyOfRange(9, data.size)
                if (jpeg.isNotEmpty()) onFrame(width, height, jpeg)
            }
        }
    }

    /**
     * Drops the input when there is no socket or the join has not completed. A 20-byte JSON
     * becomes a 21-byte packet. It has no length prefix, since each WebSocket message carries its
     * own size.
     */
    fun sendInput(input: RemoteInputMessage) {
        val ws = socket ?: return
        if (!open.get()) return
        val payload = gson.toJson(input).toByteArray(Charsets.UTF_8)
        val packet = ByteArray(payload.size + 1)
        packet[0] = MSG_INPUT
        System.arraycopy(payload, 0, packet, 1, payload.size)
        ws.send(packet.toByteString())
    }

    fun disconnect() {
        // Cleared before closing so that sendInput stops at once. With no socket, only the flag
        // changes.
        open.set(false)
        socket?.close(1000, "bye")
        socket = null
    }

    companion object {
        const val MSG_FRAME: Byte = 1
        const val MSG_INPUT: Byte = 2
    }
}
