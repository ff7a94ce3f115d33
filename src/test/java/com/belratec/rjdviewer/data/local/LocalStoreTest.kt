/*
 * Checks LocalStore's store profiles and saved connections against the app's preferences
 * DataStore. Each test empties that store in setUp and then builds a fresh LocalStore on it. The
 * tests cover four things: the order of stores, how raw JSON written straight to the keys is
 * normalised on read, the cap on saved connections, and what deleting a store does to the
 * connections that point at it. Results are read through the stores, savedConnections and
 * lastStoreId flows with first().
 */
package com.belratec.rjdviewer.data.local

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belratec.rjdviewer.TestSupport
import com.belratec.rjdviewer.data.model.SavedConnection
import com.belratec.rjdviewer.data.model.StoreProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private lateinit var store: LocalStore

    @Before
    fun setUp() {
        TestSupport.clearStore()
        // Built after clearStore, so each test sees only the default store, whatever earlier tests
        // wrote.
        store = LocalStore(TestSupport.app)
    }

    /**
     * Every connection shares one client id and server URL. The at value becomes lastConnectedAt,
     * which is the recency the hundred-entry cap is judged by.
     */
    private fun connection(id: String, storeId: String = "default", at: Long = 0) =
        SavedConnection(id = id, name = "PC $id", clientId = "123-456-789", serverUrl = "http://s", lastConnectedAt = at, storeId = storeId)

    @Test
    fun storesStartWithGeralThenFollowTheirNames() = runBlocking {
        assertEquals(listOf("default"), store.stores.first().map { it.id })
        // A blank id makes saveStore create a store and return its new id, which is kept here so
        // the rename below can target it.
        val zeta = store.saveStore(StoreProfile("", "zeta"))
        store.saveStore(StoreProfile("0", "Alfa"))
        // Geral stays first and the rest follow by name, not by the order they were saved.
        assertEquals(listOf("Geral", "Alfa", "zeta"), store.stores.first().map { it.name })
        // A saved store becomes the selected one; renaming keeps its id and place rules.
        assertEquals(store.stores.first()[1].id, store.lastStoreId.first())
        store.saveStore(StoreProfile(zeta, "beta"))
        assertEquals(listOf("Geral", "Alfa", "beta"), store.stores.first().map { it.name })
        assertEquals(zeta, store.stores.first()[2].id)
    }

    @Test
    fun storedListsAreNormalisedWhenRead() = runBlocking {
        TestSupport.app.dataStore.edit {
            // Written to the raw keys, bypassing LocalStore, so only its read path decides what
            // comes back.
            it[stringPreferencesKey("stores")] = """[{"id":"","name":"x"},{"id":"s1","name":" "}]"""
            it[stringPreferencesKey("connections")] =
                """[{"id":"a","name":"","clientId":"111-222-333","username":""},{"id":"","clientId":"1"},{"id":"b","name":"B"}]"""
        }
        // Blank ids are dropped, Geral is added first, a blank name reads "Geral".
        assertEquals(listOf("default" to "Geral", "s1" to "Geral"), store.stores.first().map { it.id to it.name })
        // Connections without an id or a client id are dropped; a blank name reads the client id.
        assertEquals(
            listOf(listOf("a", "111-222-333", "111-222-333", "", "default")),
            store.savedConnections.first().map { listOf(it.id, it.name, it.clientId, it.serverUrl, it.storeId) }
        )

        // Text that does not parse as JSON reads as an empty list, not an error.
        TestSupport.app.dataStore.edit { it[stringPreferencesKey("connections")] = "not json" }
        assertEquals(emptyList<SavedConnection>(), store.savedConnections.first())
    }

    @Test
    fun keepsTheHundredMostRecentConnections() = runBlocking {
        // This saves 101 entries, c0 to c100, with lastConnectedAt 0 to 100. Only 100 are kept,
        // newest first, so c100 heads the list and c0, the oldest, is dropped.
        for (i in 0..100) store.upsertConnection(connection("c$i", at = i.toLong()))
        val kept = store.savedConnections.first()
        assertEquals(100, kept.size)
        assertEquals("c100", kept.first().id)
        assertEquals(false, kept.any { it.id == "c0" })
        // The same id replaces its entry.
        store.upsertConnection(connection("c50", at = 1000).copy(name = "novo"))
        // Exactly one c50 remains, carrying the new name.
        assertEquals(listOf("novo"), store.savedConnections.first().filter { it.id == "c50" }.map { it.name })
    }

    @Test
    fun deletingAStoreMovesItsConnectionsToGeral() = runBlocking {
        val shop = store.saveStore(StoreProfile("", "Loja 1"))
        store.upsertConnection(connection("a", storeId = shop))
        store.upsertConnection(connection("b", storeId = "default"))
        store.deleteStore(shop)
        assertEquals(listOf("default"), store.stores.first().map { it.id })
        assertEquals(listOf("default", "default"), store.savedConnections.first().map { it.storeId })
        // Shop was the selected store after being saved, so deleting it moves the selection back
        // to default.
        assertEquals("default", store.lastStoreId.first())
        // Geral itself cannot be deleted.
        store.deleteStore("default")
        assertEquals(listOf("Geral"), store.stores.first().map { it.name })
    }
}
