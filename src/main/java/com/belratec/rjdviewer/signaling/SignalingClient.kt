/*
 * Wraps one SignalR hub connection used to register this device, request remote sessions, receive
 * screen frames and send input. connect builds the hub, attaches event handlers, starts it and
 * registers. Every other server call first checks through ensureHub that the hub is connected.
 * Incoming events update currentClient and activeSession and settle the CompletableDeferred held
 * in sessionDeferred, which requestConnectionAndWait and waitForSession await under a timeout.
 * Only connect and disconnect take the mutex, and the callbacks report status, frames, errors and
 * ended sessions.
 */
package com.belratec.rjdviewer.signaling

import android.os.Build

import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import com.belratec.rjdviewer.data.model.AuthResult
import com.belratec.rjdviewer.data.model.AuthSession
import com.belratec.rjdviewer.data.model.ClientInfo
import com.belratec.rjdviewer.data.model.ConnectionRequest
import com.belratec.rjdviewer.data.model.RemoteInputMessage
import com.belratec.rjdviewer.data.model.SessionInfo
import com.belratec.rjdviewer.util.await
import com.belratec.rjdviewer.util.awaitUnit
import com.belratec.rjdviewer.util.ServerUrlHelper

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SignalingClient {
    private var hub: HubConnection? = null
    private val mutex = Mutex()
    /**
     * True only while disconnectInternal stops the hub, so the onClosed handler does not fail a
     * pending session wait for a deliberate close.
     */
    private var intentionalDisconnect = false
    // Espera de sessão em andamento, se houver; limpa ao terminar a espera ou ao desconectar
    private val sessionDeferred = AtomicReference<CompletableDeferred<SessionInfo>?>(null)

    var currentClient: ClientInfo? = null
        private set
    var activeSession: SessionInfo? = null
        private set
    var technicianSession: AuthSession? = null

    var onStatusChanged: ((String) -> Unit)? = null
    var onFrame: ((screenWidth: Int, screenHeight: Int, jpeg: ByteArray) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onSessionEnded: ((String) -> Unit)? = null

    val isConnected: Boolean
        get() = hub?.connectionState == HubConnectionState.CONNECTED

    /**
     * The default authToken is read from technicianSession at call time. Handlers are attached
     * before start so that events sent right after the handshake are not lost. Any previous hub is
     * torn down first.
     */
    suspend fun connect(
        serverUrl: String,
        existingClientId: String? = null,
        authToken: String? = technicianSession?.token
    ): ClientInfo = mutex.withLock {
        disconnectInternal()
        val url = ServerUrlHelper.normalize(serverUrl)
        val signalrHub = HubConnectionBuilder.create(url).build()
        registerHandlers(signalrHub)
        hub = signalrHub
        onStatusChanged?.invoke("Conectando…")
        signalrHub.start().awaitUnit()
        register(existingClientId, authToken)
    }

    /**
     * On success the token is kept in technicianSession, so later register or connect calls
     * without an explicit token reuse it.
     */
    suspend fun login(username: String, password: String): AuthResult {
        ensureHub()
        val result = hub!!.invoke(
            AuthResult::class.java,
            "Login",
            username,
            password
        ).await()
        if (result.success) {
            technicianSession = AuthSession(result.token, result.displayName, username)
        }
        return result
    }

    suspend fun register(
        existingClientId: String? = null,
        authToken: String? = null
    ): ClientInfo {
        ensureHub()
        val deviceName = Build.MODEL
        // An explicit token wins, and otherwise the stored login token is used (null if no login
        // succeeded).
        val token = authToken ?: technicianSession?.token
        val client = hub!!.invoke(
            ClientInfo::class.java,
            "Register",
            existingClientId,
            deviceName,
            token,
            null
        ).await()
        // A blank ID throws before currentClient is overwritten, so the previous value stays.
        if (client.clientId.isBlank()) {
            throw IllegalStateException("Registro no servidor não retornou ID do técnico.")
        }
        currentClient = client
        onStatusChanged?.invoke("Online")
        return client
    }

    suspend fun requestConnection(targetClientId: String) {
        ensureHub()
        hub!!.invoke("RequestConnection", targetClientId).awaitUnit()
    }

    /**
     * The deferred is installed before the invoke, so an OnConnectionAccepted event arriving
     * during the call completes it. activeSession is cleared so that a stale session cannot
     * satisfy this wait. With the default 90 000 ms, withTimeout throws
     * TimeoutCancellationException after 90 seconds without acceptance.
     */
    suspend fun requestConnectionAndWait(
        targetClientId: String,
        timeoutMs: Long = 90_000L
    ): SessionInfo {
        ensureHub()
        val deferred = CompletableDeferred<SessionInfo>()
        sessionDeferred.set(deferred)
        try {
            activeSession = null
            hub!!.invoke("RequestConnection", targetClientId).awaitUnit()
            // O evento OnConnectionAccepted pode ter disparado enquanto terminávamos o invoke.
            activeSession?.takeIf { it.sessionId.isNotBlank() }?.let { deferred.complete(it) }
            return withTimeout(timeoutMs) { deferred.await() }
        } finally {
            // compareAndSet clears the slot only if it still holds this call's deferred, so a
            // newer wait that replaced it is not removed.
            sessionDeferred.compareAndSet(deferred, null)
        }
    }

    suspend fun joinMediaSession(sessionId: String) {
        ensureHub()
        hub!!.invoke("JoinMediaSession", sessionId).awaitUnit()
    }

    suspend fun sendInput(sessionId: String, input: RemoteInputMessage) {
        ensureHub()
        hub!!.invoke("SendInput", sessionId, input).awaitUnit()
    }

    /**
     * A null batch result or a failing batch call falls back to one query per ID, where any
     * failing query counts as offline. Example: for ["a","b"] with the batch throwing, "a" online
     * and "b" throwing, the result is ["a"].
     */
    suspend fun getOnlineClientIds(clientIds: List<String>): List<String> {
        ensureHub()
        if (clientIds.isEmpty()) return emptyList()
        try {
            hub!!.invoke(Array<String>::class.java, "GetOnlineClientIds", clientIds.toTypedArray())
                .await()?.let { return it.toList() }
        } catch (_: Exception) {
            // Recai na consulta individual abaixo
        }
        return clientIds.filter { id ->
            try { isClientOnline(id) } catch (_: Exception) { false }
        }
    }

    suspend fun isClientOnline(clientId: String): Boolean {
        ensureHub()
        // The boxed type allows a null reply, and comparing with true maps null to false.
        return hub!!.invoke(Boolean::class.javaObjectType, "IsClientOnline", clientId).await() == true
    }

    suspend fun endSession(sessionId: String) {
        ensureHub()
        hub!!.invoke("EndSession", sessionId).awaitUnit()
        activeSession = null
    }

    /**
     * Unlike the other public calls, this does not check the connection. The second check after
     * installing the deferred covers a session accepted between the first check and the set.
     */
    suspend fun waitForSession(timeoutMs: Long = 90_000L): SessionInfo {
        activeSession?.takeIf { it.sessionId.isNotBlank() }?.let { return it }
        val deferred = CompletableDeferred<SessionInfo>()
        sessionDeferred.set(deferred)
        try {
            activeSession?.takeIf { it.sessionId.isNotBlank() }?.let { deferred.complete(it) }
            return withTimeout(timeoutMs) { deferred.await() }
        } finally {
            sessionDeferred.compareAndSet(deferred, null)
        }
    }

    suspend fun disconnect() {
        mutex.withLock { disconnectInternal() }
    }

    /**
     * The hub is nulled before stopping, so isConnected and ensureHub fail at once. A stop failure
     * is swallowed. Cancelling the pending deferred makes any waiter get a CancellationException.
     */
    private suspend fun disconnectInternal() {
        val connection = hub ?: return
        intentionalDisconnect = true
        hub = null
        try {
            connection.stop().awaitUnit()
        } catch (_: Exception) {
            // Falha ao parar a conexão é ignorada
        } finally {
            intentionalDisconnect = false
        }
        currentClient = null
        activeSession = null
        sessionDeferred.getAndSet(null)?.cancel()
    }

    /**
     * The error callback fires even when no wait is pending. completeExceptionally does nothing on
     * a deferred that is already completed.
     */
    private fun failSessionWait(message: String) {
        onError?.invoke(message)
        sessionDeferred.get()?.completeExceptionally(IllegalStateException(message))
    }

    private fun registerHandlers(hub: HubConnection) {
        hub.on("OnRegistered", { client ->
            if (client.clientId.isNotBlank()) currentClient = client
        }, ClientInfo::class.java)

        // Events with a blank session ID are ignored and neither store nor complete anything.
        hub.on("OnConnectionAccepted", { session ->
            if (session.sessionId.isNotBlank()) {
                activeSession = session
                sessionDeferred.get()?.complete(session)
            }
        }, SessionInfo::class.java)

        hub.on("OnConnectionRejected", { _ ->
            failSessionWait("Conexão recusada pelo cliente.")
        }, ConnectionRequest::class.java)

        // The integers are registered as boxed types, and frames with an empty JPEG payload are
        // dropped.
        hub.on("OnFrame", { screenWidth, screenHeight, jpeg ->
            if (jpeg.isNotEmpty()) onFrame?.invoke(screenWidth, screenHeight, jpeg)
        }, Int::class.javaObjectType, Int::class.javaObjectType, ByteArray::class.java)

        hub.on("OnSessionEnded", { sessionId ->
            activeSession = null
            onSessionEnded?.invoke(sessionId)
        }, String::class.java)

        hub.on("OnError", { message ->
            failSessionWait(message)
        }, String::class.java)

        // The status callback runs on every close, and only an unplanned close fails a pending
        // session wait.
        hub.onClosed { _ ->
            onStatusChanged?.invoke("Desconectado")
            if (!intentionalDisconnect) {
                failSessionWait("Desconectado do servidor.")
            }
        }
    }

    private fun ensureHub() {
        // check throws IllegalStateException when there is no hub or it is not in the CONNECTED
        // state.
        check(hub?.connectionState == HubConnectionState.CONNECTED) { "Não conectado ao servidor." }
    }
}
