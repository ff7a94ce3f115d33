/*
 * Backs a screen that lists saved remote connections grouped by store, shows whether each is
 * online, and starts remote sessions. Three LiveData sources (saved connections, online statuses
 * and the selected store id) feed one MediatorLiveData, which rebuilds the visible list when any
 * of them changes. Online status comes from a polling loop: each pass opens a short-lived
 * SignalingClient, asks which client ids are online, then disconnects. connect() cancels any
 * earlier attempt, stops polling without restarting it, negotiates a session, saves the connection
 * and emits a SessionLaunch. The UI must clear that event with consumeConnectEvent, and each
 * message with consumeMessage.
 */
package com.belratec.rjdviewer.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.data.model.ConnectForm
import com.belratec.rjdviewer.data.model.ConnectionListItem
import com.belratec.rjdviewer.data.model.ConnectionOnlineStatus
import com.belratec.rjdviewer.data.model.SavedConnection
import com.belratec.rjdviewer.data.model.SessionLaunch
import com.belratec.rjdviewer.data.model.StoreProfile
import com.belratec.rjdviewer.data.repository.ConnectionRepository
import com.belratec.rjdviewer.data.repository.SettingsRepository
import com.belratec.rjdviewer.signaling.SignalingClient
import com.belratec.rjdviewer.util.ClientIdHelper
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginViewModel(
    internal val settingsRepository: SettingsRepository,
    internal val connectionRepository: ConnectionRepository
) : ViewModel() {

    /**
     * Shares the repository flow in viewModelScope, starting from an empty list and keeping the
     * upstream alive for 5 seconds after the last collector leaves, so brief resubscriptions do
     * not restart it.
     */
    internal val allConnections: StateFlow<List<SavedConnection>> =
        connectionRepository.connections.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList()
        )

    internal val _stores = MutableLiveData<List<StoreProfile>>(emptyList())
    val stores: LiveData<List<StoreProfile>> = _stores

    internal val _selectedStoreId = MutableLiveData(StoreProfile.DEFAULT_STORE_ID)
    val selectedStoreId: LiveData<String> = _selectedStoreId

    /**
     * Keyed by SavedConnection.id, not by clientId, so two saved entries for the same client each
     * get their own status.
     */
    private val _onlineStatus = MutableLiveData<Map<String, ConnectionOnlineStatus>>(emptyMap())

    internal val _connectionsLive = MutableLiveData<List<SavedConnection>>(emptyList())
    val connections: LiveData<List<ConnectionListItem>> = MediatorLiveData<List<ConnectionListItem>>().apply {
        // Example: A is in store s1 and B is in s2, s1 is selected and the status map is {A:
        // ONLINE}; the list becomes [A ONLINE]. A connection with no map entry shows UNKNOWN.
        fun rebuild() {
            val storeId = _selectedStoreId.value ?: StoreProfile.DEFAULT_STORE_ID
            val statusMap = _onlineStatus.value ?: emptyMap()
            val list = (_connectionsLive.value ?: emptyList())
                .filter { it.storeId == storeId }
                .map { conn ->
                    ConnectionListItem(conn, statusMap[conn.id] ?: ConnectionOnlineStatus.UNKNOWN)
                }
            value = list
        }
        // Every source triggers a full rebuild from the current values of all three sources, so
        // the order of updates does not matter. Sources only feed the mediator while it has an
        // active observer.
        addSource(_connectionsLive) { rebuild() }
        addSource(_onlineStatus) { rebuild() }
        addSource(_selectedStoreId) { rebuild() }
    }

    internal val _settings = MutableLiveData<AppSettings>()
    val settings: LiveData<AppSettings> = _settings

    internal val _message = MutableLiveData<String?>()
    val message: LiveData<String?> = _message

    /**
     * Holds a one-shot launch request; null means nothing is pending.
     */
    private val _connectEvent = MutableLiveData<SessionLaunch?>()
    val connectEvent: LiveData<SessionLaunch?> = _connectEvent

    private val _isConnecting = MutableLiveData(false)
    val isConnecting: LiveData<Boolean> = _isConnecting

    /**
     * Keeps the latest connect attempt so that the next call to connect can cancel it.
     */
    private var connectJob: Job? = null
    private var onlineMonitoringJob: Job? = null

    companion object {
        private const val ONLINE_REFRESH_INTERVAL_MS = 20_000L
    }

    /**
     * ensureDefaultStore runs before lastStoreId is read, and the selection is set before the
     * loaders start. The loaders then run as child coroutines of this one, inside viewModelScope.
     */
    init {
        viewModelScope.launch {
            connectionRepository.ensureDefaultStore()
            _selectedStoreId.value = connectionRepository.lastStoreId.first()
            launch { StoresLoader(this@LoginViewModel).run() }
            launch { ConnectionsLoader(this@LoginViewModel).run() }
            // Keeps settings live, so what Settings saves reaches this screen.
            launch { SettingsLoader(this@LoginViewModel).run() }
        }
    }

    /**
     * The selection changes at once, so the list rebuilds at once; persisting it happens
     * asynchronously.
     */
    fun selectStore(store: StoreProfile) {
        _selectedStoreId.value = store.id
        viewModelScope.launch {
            connectionRepository.setLastStoreId(store.id)
        }
    }

    /**
     * Names that are empty or only whitespace are ignored. The store is saved with an empty id,
     * and the id the repository returns becomes the selection.
     */
    fun addStore(name: String) {
        val clean = name.trim()
        if (clean.isBlank()) return
        viewModelScope.launch {
            val id = connectionRepository.saveStore(StoreProfile("", clean))
            _selectedStoreId.value = id
            connectionRepository.setLastStoreId(id)
            _message.value = "Loja criada"
        }
    }

    /**
     * copy keeps the store id, so only the name changes and the selection stays as it is.
     */
    fun renameStore(store: StoreProfile, newName: String) {
        val clean = newName.trim()
        if (clean.isBlank()) return
        viewModelScope.launch {
            connectionRepository.saveStore(store.copy(name = clean))
        }
    }

    /**
     * The default store cannot be deleted. After any other store is deleted, the selection falls
     * back to the default store, both in memory and in storage.
     */
    fun deleteStore(store: StoreProfile) {
        if (store.id == StoreProfile.DEFAULT_STORE_ID) {
            _message.value = "A loja Geral não pode ser removida."
            return
        }
        viewModelScope.launch {
            connectionRepository.deleteStore(store.id)
            _selectedStoreId.value = StoreProfile.DEFAULT_STORE_ID
            connectionRepository.setLastStoreId(StoreProfile.DEFAULT_STORE_ID)
        }
    }

    /**
     * The guard stops a second loop from starting. The first refresh runs immediately, then one
     * runs every 20 s until the job is cancelled.
     */
    fun startOnlineMonitoring() {
        if (onlineMonitoringJob?.isActive == true) return
        onlineMonitoringJob = viewModelScope.launch {
            while (isActive) {
                refreshOnlineStatus()
                delay(ONLINE_REFRESH_INTERVAL_MS)
            }
        }
    }

    fun stopOnlineMonitoring() {
        // Clearing the reference lets a later startOnlineMonitoring launch a fresh job.
        onlineMonitoringJob?.cancel()
        onlineMonitoringJob = null
    }

    fun refreshOnlineNow() {
        // A one-off refresh outside the loop; it may overlap a pass of the loop.
        viewModelScope.launch { refreshOnlineStatus() }
    }

    internal suspend fun refreshOnlineStatus() {
        // At the first start of the tab the list may not have loaded yet; the store has it.
        val connections = _connectionsLive.value.orEmpty().ifEmpty { connectionRepository.connections.first() }
        if (connections.isEmpty()) {
            _onlineStatus.value = emptyMap()
            return
        }

        // Marca apenas IDs pendentes como CHECKING — preserva status anterior de ONLINE/OFFLINE
        val validIds = connections.map { it.id }.toSet()
        // Drops statuses of connections that no longer exist, so the map never grows with deleted
        // ids.
        val map = (_onlineStatus.value.orEmpty())
            .filterKeys { it in validIds }
            .toMutableMap()
        var changed = false
        connections.forEach { connection ->
            val currentStatus = map[connection.id]
            // Only missing or UNKNOWN entries become CHECKING, and the map is published only if
            // something changed. Example: with {A: ONLINE} and connections A and B, the result is
            // {A: ONLINE, B: CHECKING}.
            if (currentStatus == null || currentStatus == ConnectionOnlineStatus.UNKNOWN) {
                map[connection.id] = ConnectionOnlineStatus.CHECKING
                changed = true
            }
        }
        if (changed) {
            _onlineStatus.value = map.toMap()
        }

        try {
            val currentSettings = settingsRepository.getSettings()
            // A blank saved server URL falls back to a built-in default.
            val serverUrl = currentSettings.serverUrl.ifBlank { "https://viewer.remote-support.example" }
            val authSession = settingsRepository.loadAuthSession()
            val technicianClientId = settingsRepository.loadTechnicianClientId()
            val checkClient = SignalingClient()
            checkClient.connect(serverUrl, technicianClientId, authSession?.token)
            try {
                val newTechnicianClientId = checkClient.currentClient?.clientId
                // The id the server assigns is stored only when none was stored before, so an
                // existing technician id is never overwritten here.
                if (!newTechnicianClientId.isNullOrBlank() && technicianClientId.isNullOrBlank()) {
                    settingsRepository.saveTechnicianClientId(newTechnicianClientId)
                }

                val result = checkClient.getOnlineClientIds(connections.map { it.clientId })
                // The returned ids are normalized before comparison; any id that normalize rejects
                // is dropped instead of failing the whole pass.
                val onlineIds = result
                    .mapNotNull { id -> runCatching { ClientIdHelper.normalize(id) }.getOrNull() }
                    .toSet()

                val finalMap = mutableMapOf<String, ConnectionOnlineStatus>()
                connections.forEach { connection ->
                    val normalizedId = runCatching { ClientIdHelper.normalize(connection.clientId) }
                        .getOrDefault(connection.clientId)
                    finalMap[connection.id] = if (normalizedId in onlineIds)
                        ConnectionOnlineStatus.ONLINE else ConnectionOnlineStatus.OFFLINE
                }
                // Replaces the whole map, so every listed connection ends as ONLINE or OFFLINE.
                _onlineStatus.value = finalMap
            } finally {
                // The check client is disconnected whether the query succeeds or throws.
                checkClient.disconnect()
            }
        } catch (_: Exception) {
            // Any failure marks all connections UNKNOWN, so CHECKING does not linger after an
            // error.
            _onlineStatus.value = connections.associate { it.id to ConnectionOnlineStatus.UNKNOWN }
        }
    }

    fun consumeMessage() {
        _message.value = null
    }

    fun consumeConnectEvent() {
        _connectEvent.value = null
    }

    fun saveConnection(form: ConnectForm) {
        viewModelScope.launch { SaveConnectionTask(form, this@LoginViewModel).run() }
    }

    fun deleteConnection(id: String) {
        viewModelScope.launch {
            connectionRepository.delete(id)
        }
    }

    fun connect(form: ConnectForm) {
        // A new connect attempt cancels any attempt still in flight. The cancelled attempt leaves
        // isConnecting to the attempt that replaced it.
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            // stopOnlineMonitoring is not undone when the attempt ends; the UI must call
            // startOnlineMonitoring again.
            _isConnecting.value = true
            stopOnlineMonitoring()

            val client = SignalingClient()
            try {
                // normalize can throw on a malformed id; the catch below turns that into a user
                // message.
                val normalizedClientId = ClientIdHelper.normalize(form.clientId)
                // Store priority: the store in the form, then the selected store, then the default
                // store.
                val targetStoreId = form.storeId.ifBlank { _selectedStoreId.value ?: StoreProfile.DEFAULT_STORE_ID }
                val authSession = settingsRepository.loadAuthSession()
                authSession?.let { client.technicianSession = it }

                // postValue lets these callbacks fire from threads other than the main thread.
                client.onStatusChanged = { status -> _message.postValue(status) }
                client.onError = { error -> _message.postValue(error) }

                val serverUrl = form.serverUrl.trim().ifBlank { "https://viewer.remote-support.example" }
                val technicianClientId = settingsRepository.loadTechnicianClientId()
                _message.value = "Conectando ao servidor…"
                val selfClient = client.connect(serverUrl, technicianClientId, authSession?.token)
                // Every successful server connect stores the id the server returned.
                settingsRepository.saveTechnicianClientId(selfClient.clientId)

                _message.value = "Solicitando acesso a ${ClientIdHelper.formatDisplay(normalizedClientId)}…"
                _message.value = "Aguardando aceite do cliente…"
                val info = client.requestConnectionAndWait(normalizedClientId)

                // The server URL is saved only after the remote side has answered the connection
                // request.
                val currentSettings = _settings.value ?: AppSettings()
                settingsRepository.saveSettings(
                    currentSettings.copy(serverUrl = serverUrl)
                )

                // Name priority: the name in the form, then the host name the client reported,
                // then the formatted client id.
                val name = form.name.ifBlank {
                    info.hostName.ifBlank { ClientIdHelper.formatDisplay(normalizedClientId) }
                }
                // Each successful connect upserts a SavedConnection with a fresh random id and the
                // current time as lastConnectedAt.
                connectionRepository.upsert(
                    SavedConnection(
                        id = UUID.randomUUID().toString(),
                        name = name,
                        clientId = normalizedClientId,
                        serverUrl = serverUrl,
                        lastConnectedAt = System.currentTimeMillis(),
                        storeId = targetStoreId
                    )
                )
                connectionRepository.setLastStoreId(targetStoreId)
                _selectedStoreId.value = targetStoreId

                // The token becomes an empty string when there is no auth session.
                _connectEvent.value = SessionLaunch(
                    serverUrl,
                    authSession?.token.orEmpty(),
                    info.sessionId,
                    info.hostName,
                    selfClient.clientId
                )
            } catch (error: Exception) {
                // A failed or replaced attempt closes its signaling connection, quietly.
                client.onStatusChanged = null
                client.onError = null
                // NonCancellable lets disconnect still suspend and finish when this attempt was
                // cancelled by a newer one.
                withContext(NonCancellable) { client.disconnect() }
                // Cancellation is rethrown so the coroutine ends as cancelled and shows no error
                // message.
                if (error is CancellationException) throw error
                _message.value = error.message ?: "Falha na conexão"
            } finally {
                // Successful and failed attempts clear the flag. A cancelled attempt is inactive
                // here, so it leaves the flag unchanged.
                if (isActive) _isConnecting.value = false
            }
        }
    }

    override fun onCleared() {
        // Cancels the polling loop and drops the job reference before the scope is cleared.
        stopOnlineMonitoring()
        super.onCleared()
    }

    class Factory(
        private val settingsRepository: SettingsRepository,
        private val connectionRepository: ConnectionRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so this factory only ever builds a LoginViewModel.
            return LoginViewModel(settingsRepository, connectionRepository) as T
        }
    }
}
