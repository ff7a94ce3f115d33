package com.belratec.rjdviewer.ui.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.belratec.rjdviewer.data.model.RemoteInputMessage
import com.belratec.rjdviewer.input.WinKeyCodes
import com.belratec.rjdviewer.signaling.SignalingClient
import com.belratec.rjdviewer.transport.MediaWebSocketClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Sessão com o host: sinalização (conectar/fim) e transporte de mídia e input
 * (mouse+teclado) pelo cliente WebSocket de mídia.
 */
class SessionViewModel(
    private val serverUrl: String,
    private val authToken: String,
    private val sessionId: String,
    private val hostName: String,
    private val clientId: String,
) : ViewModel() {

    data class Frame(val width: Int, val height: Int, val jpeg: ByteArray)

    /**
     * Replay keeps the latest frame for late collectors; tryEmit in onFrame never suspends, and
     * with two extra slots a collector that falls behind makes further tryEmit calls return false,
     * dropping those frames.
     */
    private val _frames = MutableSharedFlow<Frame>(replay = 1, extraBufferCapacity = 2)
    val frames: SharedFlow<Frame> = _frames

    private val _status = MutableStateFlow("Conectando…")
    val status: StateFlow<String> = _status

    /**
     * One buffered slot lets tryEmit-free emits complete without a collector present; no replay,
     * so a listener attaching later misses an earlier finish.
     */
    private val _finished = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val finished: SharedFlow<Unit> = _finished

    private var signaling: SignalingClient? = null
    private var media: MediaWebSocketClient? = null
    private var sessionJob: Job? = null

    fun start() {
        // A running or finished-but-not-stopped session blocks a second start; stop clears the job
        // so start can run again.
        if (sessionJob != null) return
        if (clientId.isBlank()) {
            _status.value = "ID do técnico inválido. Reconecte pelo app."
            viewModelScope.launch { _finished.emit(Unit) }
            return
        }

        // Failures from connecting or waiting are reported through status and then finished;
        // cancellation from stop is passed on, with no status and no finished.
        sessionJob = viewModelScope.launch {
            try {
                _status.value = "Abrindo canal de vídeo…"
                val client = MediaWebSocketClient(
                    onFrame = { width, height, jpeg ->
                        _frames.tryEmit(Frame(width, height, jpeg))
                        if (_status.value != "Recebendo tela…") {
                            _status.value = "Recebendo tela…"
                        }
                    },
                    onClosed = { reason ->
                        _status.value = reason
                        viewModelScope.launch { _finished.emit(Unit) }
                    },
                    onError = { status -> _status.value = status },
                )
                // Stored before connecting so stop can disconnect a connection still in progress.
                media = client

                withContext(Dispatchers.IO) {
                    client.connectAwait(serverUrl, sessionId, "supporter", clientId)
                }

                _status.value = "Aguardando tela de $hostName…"
                // After 20 seconds without a non-empty frame, TimeoutCancellationException is
                // thrown and caught below, which ends the session with a screen-sharing hint.
                withTimeout(20_000) {
                    // Replay of 1 lets this wait see a frame that arrived before collection began;
                    // frames with an empty JPEG do not end the wait.
                    frames.first { it.jpeg.isNotEmpty() }
                }
                _status.value = "Recebendo tela…"
            } catch (error: Exception) {
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                _status.value = when (error) {
                    is TimeoutCancellationException ->
                        "Nenhuma imagem recebida. Verifique se o PC está compartilhando a tela."
                    else -> error.message ?: "Erro na sessão"
                }
                _finished.emit(Unit)
            }
        }
    }

    /** Envia input remoto (mouse/teclado) pelo canal de mídia. Ignorado se o canal
     *  ainda não está pronto. */
    fun sendInput(type: String, x: Double, y: Double, btn: Int, delta: Int) {
        // Input is dropped silently until the media client exists.
        val client = media ?: return
        client.sendInput(
            RemoteInputMessage(
                t = type, x = x, y = y, btn = btn, delta = delta
            )
        )
    }

    /** Tecla física: o código é normalizado para o VK (byte baixo) e enviado como
     *  pressionada ou solta. */
    fun onKeyScanCode(scanCode: Int, down: Boolean) {
        sendKey(normalizeVirtualKey(scanCode), down)
    }

    /** Converte o caractere em VK e envia pressionar e soltar; caracteres sem
     *  mapeamento são ignorados. */
    fun onKeyChar(c: Char) {
        val vk = WinKeyCodes.charToVkCode(c) ?: return
        // A character is sent as an immediate press followed by a release.
        sendKey(vk, true)
        sendKey(vk, false)
    }

    fun onKeyCombo(vararg scanCodes: Int) {
        // Only this exact three-code sequence takes this path; any other order or length falls
        // through to the generic combo below.
        if (scanCodes.size == 3 && scanCodes[0] == WinKeyCodes.CTRL && scanCodes[1] == WinKeyCodes.ALT &&
            scanCodes[2] == WinKeyCodes.CAD
        ) {
            // Ctrl+Alt+Del: pressiona na ordem e solta na ordem inversa.
            sendKey(normalizeVirtualKey(WinKeyCodes.CTRL), true)
            sendKey(normalizeVirtualKey(WinKeyCodes.ALT), true)
            sendKey(normalizeVirtualKey(WinKeyCodes.CAD), true)
            sendKey(normalizeVirtualKey(WinKeyCodes.CAD), false)
            sendKey(normalizeVirtualKey(WinKeyCodes.ALT), false)
            sendKey(normalizeVirtualKey(WinKeyCodes.CTRL), false)
            return
        }

        val virtualKeys = scanCodes.map(::normalizeVirtualKey)
        virtualKeys.forEach { sendKey(it, true) }
        // Release runs in reverse press order so modifiers stay held until the last key is up.
        virtualKeys.asReversed().forEach { sendKey(it, false) }
    }

    private fun sendKey(code: Int, down: Boolean) {
        media?.sendInput(
            RemoteInputMessage(
                t = "key",
                code = code,
                down = down,
            )
        )
    }

    private fun normalizeVirtualKey(code: Int): Int {
        // Only the low byte is kept, so 302 becomes 46 and 162 stays 162; codes above 255 lose
        // their high bits.
        return code and 0xFF
    }

    fun stop() {
        sessionJob?.cancel()
        sessionJob = null
        // Taken here, so a start that follows at once keeps its own client.
        val oldMedia = media
        media = null
        // Teardown runs on IO because disconnecting and the signaling round trip may block. Its
        // scope is not viewModelScope, which is already cancelled when onCleared calls stop.
        CoroutineScope(Dispatchers.IO).launch {
            oldMedia?.disconnect()

            // A fresh signaling connection is opened only to announce the end; any failure is
            // swallowed so stop never throws.
            runCatching {
                val client = SignalingClient()
                signaling = client
                client.connect(
                    serverUrl,
                    clientId.takeIf { it.isNotBlank() },
                    authToken.takeIf { it.isNotBlank() },
                )
                try {
                    client.endSession(sessionId)
                } finally {
                    client.disconnect()
                }
            }
            signaling = null
        }
    }

    override fun onCleared() {
        stop()
        super.onCleared()
    }

    class Factory(
        private val serverUrl: String,
        private val authToken: String,
        private val sessionId: String,
        private val hostName: String,
        private val clientId: String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SessionViewModel(serverUrl, authToken, sessionId, hostName, clientId) as T
    }
}
