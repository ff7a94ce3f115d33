/*
 * Forwards connection and store-profile reads and writes to a single LocalStore, re-exposing its
 * flows and suspend calls unchanged; only connectionsByStore adds logic, filtering the shared
 * connection flow.
 */
package com.belratec.rjdviewer.data.repository

import com.belratec.rjdviewer.data.local.LocalStore
import com.belratec.rjdviewer.data.model.SavedConnection
import com.belratec.rjdviewer.data.model.StoreProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ConnectionRepository(private val store: LocalStore) {
    val connections: Flow<List<SavedConnection>> = store.savedConnections
    val stores: Flow<List<StoreProfile>> = store.stores
    val lastStoreId: Flow<String?> = store.lastStoreId
    /**
     * Re-filters every emission of the full saved list, so it yields an empty list when no
     * connection matches storeId.
     */
    fun connectionsByStore(storeId: String): Flow<List<SavedConnection>> = store.savedConnections.map { list ->
        list.filter { it.storeId == storeId }
    }

    suspend fun ensureDefaultStore() = store.ensureDefaultStore()
    suspend fun setLastStoreId(storeId: String?) = store.setLastStoreId(storeId)
    suspend fun saveStore(profile: StoreProfile): String = store.saveStore(profile)
    suspend fun deleteStore(storeId: String) = store.deleteStore(storeId)
    suspend fun upsert(connection: SavedConnection) = store.upsertConnection(connection)
    suspend fun delete(id: String) = store.deleteConnection(id)
}
