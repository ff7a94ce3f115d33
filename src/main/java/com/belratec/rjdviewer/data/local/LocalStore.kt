/*
 * Persists app settings, the login session, a technician client id, store profiles and saved
 * connections in one Preferences DataStore, with the two lists held as Gson JSON strings. Reads
 * are flows mapped from the preference data, so each emission decodes the JSON again and cleans it
 * up. Writes run inside edit blocks that read, change and rewrite the current values in one
 * transaction. Store lists pass through ensureStoreList, so the "default" store is present in
 * every list returned, and deleting a store moves its connections onto that default store.
 */
package com.belratec.rjdviewer.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.data.model.AuthSession
import com.belratec.rjdviewer.data.model.SavedConnection
import com.belratec.rjdviewer.data.model.StoreProfile
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one preferences file: settings, session, stores and saved connections. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "rjdviewer")

class LocalStore(private val context: Context) {
    // One Gson instance encodes and decodes both the store list and the connection list.
    private val gson = Gson()
    
    // Missing keys fall back to defaults: the default server URL, dark mode off and an empty
    // username.
    val settings: Flow<AppSettings> = context.dataStore.data.map { prefs ->
        AppSettings(
            serverUrl = prefs[KEY_SERVER_URL] ?: AppSettings.DEFAULT_SERVER_URL,
            darkMode = prefs[KEY_DARK_MODE] ?: false,
            savedUsername = prefs[KEY_USERNAME] ?: ""
        )
    }
    
    // Malformed or absent JSON decodes to an empty list, which ensureStoreList turns into a list
    // holding only the default store.
    val stores: Flow<List<StoreProfile>> = context.dataStore.data.map { prefs ->
        ensureStoreList(readStores(prefs[KEY_STORES]))
    }
    
    // With no stored id, or after setLastStoreId(null), this emits "default".
    val lastStoreId: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_LAST_STORE_ID] ?: DEFAULT_STORE_ID
    }

    val savedConnections: Flow<List<SavedConnection>> = context.dataStore.data.map { prefs ->
        normalizeConnections(readConnections(prefs[KEY_CONNECTIONS]))
    }
    
    // Takes one snapshot of the settings flow instead of observing it.
    suspend fun getSettings(): AppSettings = settings.first()
    
    suspend fun saveSettings(settings: AppSettings) {
        context.dataStore.edit { prefs ->
            prefs[KEY_SERVER_URL] = settings.serverUrl
            prefs[KEY_DARK_MODE] = settings.darkMode
            prefs[KEY_USERNAME] = settings.savedUsername
        }
    }

    // Logging out removes the token and display name but keeps the username, so settings still
    // offer the last username. Logging in writes the username under the same key that settings
    // reads as savedUsername.
    suspend fun saveAuthSession(session: AuthSession?) {
        context.dataStore.edit { prefs ->
            if (session == null) {
                prefs.remove(KEY_AUTH_TOKEN)
                prefs.remove(KEY_AUTH_NAME)
            } else {
                prefs[KEY_AUTH_TOKEN] = session.token
                prefs[KEY_AUTH_NAME] = session.displayName
                prefs[KEY_USERNAME] = session.username
            }
        }
    }

    // Returns null if any of the three values is missing, so after saveAuthSession(null) no
    // session is restored.
    suspend fun loadAuthSession(): AuthSession? {
        val prefs = context.dataStore.data.first()
        val token = prefs[KEY_AUTH_TOKEN] ?: return null
        val displayName = prefs[KEY_AUTH_NAME] ?: return null
        val username = prefs[KEY_USERNAME] ?: return null
        return AuthSession(token = token, displayName = displayName, username = username)
    }

    // Null until saveTechnicianClientId has been called once.
    suspend fun loadTechnicianClientId(): String? =
        context.dataStore.data.first()[KEY_TECHNICIAN_CLIENT_ID]

    suspend fun saveTechnicianClientId(clientId: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_TECHNICIAN_CLIENT_ID] = clientId
        }
    }

    // Writes the cleaned lists back, so the stored JSON matches what the flows emit and invalid
    // entries are dropped for good. The last store id is set only when it is missing or blank, so
    // an existing choice is kept.
    suspend fun ensureDefaultStore() {
        context.dataStore.edit { prefs ->
            val currentStores = ensureStoreList(readStores(prefs[KEY_STORES]))
            prefs[KEY_STORES] = gson.toJson(currentStores)
            if (prefs[KEY_LAST_STORE_ID].isNullOrBlank()) {
                prefs[KEY_LAST_STORE_ID] = DEFAULT_STORE_ID
            }
            val connections = normalizeConnections(readConnections(prefs[KEY_CONNECTIONS]))
            prefs[KEY_CONNECTIONS] = gson.toJson(connections)
        }
    }

    /**
     * A null id forgets the last store, so lastStoreId falls back to the default store.
     */
    suspend fun setLastStoreId(storeId: String?) {
        context.dataStore.edit { prefs ->
            if (storeId == null) prefs.remove(KEY_LAST_STORE_ID) else prefs[KEY_LAST_STORE_ID] = storeId
        }
    }

    // storeId is assigned inside the edit block and returned only after edit completes. For
    // example, a store with id "0" and createdAt 0 is saved under a new UUID with the current
    // time, replacing no entry. An existing id replaces the entry with that id. Either way the
    // saved store becomes the last store.
    suspend fun saveStore(store: StoreProfile): String {
        var storeId = store.id
        context.dataStore.edit { prefs ->
            val currentStores = ensureStoreList(readStores(prefs[KEY_STORES]))
            // A blank or "0" id marks a new store that needs a fresh id
            storeId = store.id.takeIf { it.isNotBlank() && it != "0" }
                ?: UUID.randomUUID().toString()
            val savedStore = store.copy(
                id = storeId,
                createdAt = store.createdAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            )
            // The list is not sorted again here; the stores flow sorts it on each read.
            val updated = currentStores.filterNot { it.id == storeId } + savedStore
            prefs[KEY_STORES] = gson.toJson(updated)
            prefs[KEY_LAST_STORE_ID] = storeId
        }
        return storeId
    }

    suspend fun deleteStore(storeId: String) {
        // The default store is never deleted, so connections always have a store to move to.
        if (storeId == DEFAULT_STORE_ID) return
        context.dataStore.edit { prefs ->
            val updated = ensureStoreList(readStores(prefs[KEY_STORES])).filterNot { it.id == storeId }
            prefs[KEY_STORES] = gson.toJson(if (updated.isEmpty()) listOf(defaultStore()) else updated)
            val movedConnections = normalizeConnections(readConnections(prefs[KEY_CONNECTIONS]))
                .map { connection ->
                    if (connection.storeId == storeId) connection.copy(storeId = DEFAULT_STORE_ID) else connection
                }
            prefs[KEY_CONNECTIONS] = gson.toJson(movedConnections)
            // The selection resets to the default store even if a different store was selected.
            prefs[KEY_LAST_STORE_ID] = DEFAULT_STORE_ID
        }
    }

    // Replaces any entry with the same id, orders by lastConnectedAt newest first, and keeps the
    // first 100. With 100 saved and a new connection that is newer than all of them, the oldest is
    // dropped. A connection older than all 100 is dropped itself.
    suspend fun upsertConnection(connection: SavedConnection) {
        context.dataStore.edit { prefs ->
            val current = normalizeConnections(readConnections(prefs[KEY_CONNECTIONS]))
            // Keep only the 100 most recently used connections
            prefs[KEY_CONNECTIONS] = gson.toJson(
                (current.filterNot { it.id == connection.id } + connection)
                    .sortedByDescending { it.lastConnectedAt }
                    .take(100)
            )
        }
    }

    suspend fun deleteConnection(id: String) {
        context.dataStore.edit { prefs ->
            val current = normalizeConnections(readConnections(prefs[KEY_CONNECTIONS]))
            prefs[KEY_CONNECTIONS] = gson.toJson(current.filterNot { it.id == id })
        }
    }
    
    companion object {
        private const val DEFAULT_STORE_ID = "default"
        private val KEY_SERVER_URL = stringPreferencesKey("server_url")
        private val KEY_DARK_MODE = booleanPreferencesKey("dark_mode")
        private val KEY_USERNAME = stringPreferencesKey("username")
        private val KEY_AUTH_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_AUTH_NAME = stringPreferencesKey("auth_name")
        private val KEY_TECHNICIAN_CLIENT_ID = stringPreferencesKey("technician_client_id")
        private val KEY_CONNECTIONS = stringPreferencesKey("connections")
        private val KEY_STORES = stringPreferencesKey("stores")
        private val KEY_LAST_STORE_ID = stringPreferencesKey("last_store_id")
    }

    private fun defaultStore() = StoreProfile(id = DEFAULT_STORE_ID, name = "Geral", createdAt = 0L)

    // Drops stores with a null or blank id, renames blank names to "Geral", adds the default store
    // if it is absent, and sorts the default first, then by lowercase name. For example, stores
    // "b" and "A" without a default become Geral, A, b.
    private fun ensureStoreList(stores: List<StoreProfile>): List<StoreProfile> {
        val clean = stores
            .mapNotNull { store ->
                val id = store.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                store.copy(id = id, name = store.name?.takeIf { it.isNotBlank() } ?: "Geral")
            }
        if (clean.isEmpty()) return listOf(defaultStore())
        return if (clean.any { it.id == DEFAULT_STORE_ID }) {
            clean.sortedWith(compareBy<StoreProfile> { it.id != DEFAULT_STORE_ID }.thenBy { it.name.lowercase() })
        } else {
            (listOf(defaultStore()) + clean).sortedWith(compareBy<StoreProfile> { it.id != DEFAULT_STORE_ID }.thenBy { it.name.lowercase() })
        }
    }

    // Null, blank or unparsable JSON yields an empty list. The TypeToken carries the List element
    // type to Gson.
    private fun readStores(json: String?): List<StoreProfile> =
        if (json.isNullOrBlank()) emptyList()
        else try {
            gson.fromJson<List<StoreProfile>>(json, object : TypeToken<List<StoreProfile>>() {}.type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }

    // Drops connections without an id or client id. A blank name becomes the client id, a null
    // server URL becomes empty, and a blank store id becomes "default". For example, {id "x",
    // clientId "42", name ""} becomes a connection named "42" in the default store.
    private fun normalizeConnections(connections: List<SavedConnection>): List<SavedConnection> {
        return connections.mapNotNull { connection ->
            val id = connection.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val clientId = connection.clientId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            connection.copy(
                id = id,
                name = connection.name?.takeIf { it.isNotBlank() } ?: clientId,
                clientId = clientId,
                serverUrl = connection.serverUrl.orEmpty(),
                storeId = connection.storeId?.takeIf { it.isNotBlank() } ?: DEFAULT_STORE_ID
            )
        }
    }

    // Handles failures the same way as readStores: absent, blank or unparsable JSON gives an empty
    // list instead of an exception.
    private fun readConnections(json: String?): List<SavedConnection> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            gson.fromJson<List<SavedConnection>>(
                json,
                object : TypeToken<List<SavedConnection>>() {}.type
            ) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }
}
