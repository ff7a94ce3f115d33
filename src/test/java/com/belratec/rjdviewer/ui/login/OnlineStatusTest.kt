/*
 * Checks how saved connections show their online status, both as status dots in the Conexões list
 * and in LoginViewModel directly. setUp saves two connections: the accepting PC, which is online
 * on the shared server, and offlineId, which the tests never bring online. The activity test
 * advances the looper clock to trigger the periodic check; the view-model test calls
 * refreshOnlineNow itself. unreachableServer repoints the settings at a closed port, after which
 * checks end UNKNOWN.
 */
package com.belratec.rjdviewer.ui.login

import androidx.recyclerview.widget.RecyclerView
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.TestSupport
import com.belratec.rjdviewer.TestSupport.ACCEPTING_PC
import com.belratec.rjdviewer.TestSupport.waitFor
import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.data.model.ConnectionOnlineStatus.CHECKING
import com.belratec.rjdviewer.data.model.ConnectionOnlineStatus.OFFLINE
import com.belratec.rjdviewer.data.model.ConnectionOnlineStatus.ONLINE
import com.belratec.rjdviewer.data.model.ConnectionOnlineStatus.UNKNOWN
import com.belratec.rjdviewer.data.model.SavedConnection
import com.belratec.rjdviewer.signaling.SignalingClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.ServerSocket

/** The online status of saved connections, checked against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnlineStatusTest {
    /**
     * An id the tests never bring online, so its check reads Offline.
     */
    private val offlineId = "555-000-111"

    @Before
    fun setUp() = runBlocking {
        TestSupport.clearStore()
        TestSupport.app.settingsRepository.saveSettings(AppSettings(serverUrl = TestSupport.server.baseUrl()))
        TestSupport.app.connectionRepository.upsert(SavedConnection("a", "A", ACCEPTING_PC, ""))
        TestSupport.app.connectionRepository.upsert(SavedConnection("b", "B", offlineId, ""))
    }

    private fun unreachableServer() = runBlocking {
        // The port of a socket that was bound and then closed, so connecting to it fails.
        val port = ServerSocket(0).use { it.localPort }
        TestSupport.app.settingsRepository.saveSettings(AppSettings(serverUrl = "http://127.0.0.1:$port"))
    }

    @Test
    fun theTabShowsWhetherEachPcIsOnlineAndChecksEvery20s() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun dots() = TestSupport.views(activity.findViewById<RecyclerView>(R.id.rvConnections)!!)
            .filter { it.id == R.id.statusDot }.map { it.contentDescription.toString() }
        // The tab checks its connections at once, as it opens.
        // (waitFor runs the looper clock no faster than real time, so within its 10 s no 20 s tick comes.)
        waitFor("the first check") { dots() == listOf("Online", "Offline") }

        // A PC that comes online and is saved then shows online at the check 20 s later.
        val pc = SignalingClient()
        // Another client on Main plays a PC; connect gives it an id, read once currentClient is
        // set.
        GlobalScope.launch(Dispatchers.Main) { pc.connect(TestSupport.server.baseUrl()) }
        waitFor("the PC online") { pc.currentClient != null }
        runBlocking { TestSupport.app.connectionRepository.upsert(SavedConnection("c", "C", pc.currentClient!!.clientId, "")) }
        // Desconhecido is the label of a connection that has not been checked yet.
        waitFor("the new connection") { dots() == listOf("Online", "Offline", "Desconhecido") }
        // Moving the clock 20 s fires the next periodic check.
        TestSupport.advance(20_000)
        waitFor("the next check") { dots() == listOf("Online", "Offline", "Online") }

        // A server that cannot be reached leaves every status unknown.
        unreachableServer()
        // The next periodic check now runs against the unreachable server.
        TestSupport.advance(20_000)
        waitFor("unknown statuses") { dots().toSet() == setOf("Desconhecido") }
        // Disconnects the extra client without waiting for it to finish.
        GlobalScope.launch(Dispatchers.Main) { pc.disconnect() }
    }

    @Test
    fun onlyUnknownEntriesShowCheckingAndFailureMakesAllUnknown() {
        // Built directly on the app's repositories, with no activity involved.
        val viewModel = LoginViewModel(TestSupport.app.settingsRepository, TestSupport.app.connectionRepository)
        // A permanent observer keeps the LiveData active so that value keeps updating.
        viewModel.connections.observeForever {}
        fun statuses() = viewModel.connections.value.orEmpty().map { it.connection.id to it.onlineStatus }
        waitFor("the connections") { statuses().size == 2 }

        viewModel.refreshOnlineNow()
        // refreshOnlineNow marks the entries CHECKING before returning, so this read needs no
        // wait.
        assertEquals(listOf("a" to CHECKING, "b" to CHECKING), statuses())
        waitFor("the check") { statuses() == listOf("a" to ONLINE, "b" to OFFLINE) }

        // A new connection is the only one shown as checking; known statuses stay while it runs.
        runBlocking { TestSupport.app.connectionRepository.upsert(SavedConnection("c", "C", ACCEPTING_PC, "", lastConnectedAt = 1)) }
        waitFor("the new connection") { statuses().size == 3 }
        viewModel.refreshOnlineNow()
        // Only the new, unchecked entry shows CHECKING; a and b keep their last results while the
        // check runs.
        assertEquals(setOf("c" to CHECKING, "a" to ONLINE, "b" to OFFLINE), statuses().toSet())
        waitFor("the second check") { statuses().toSet() == setOf("c" to ONLINE, "a" to ONLINE, "b" to OFFLINE) }

        unreachableServer()
        viewModel.refreshOnlineNow()
        // A check that cannot reach the server sets every entry to UNKNOWN, including those
        // previously ONLINE or OFFLINE.
        waitFor("unknown statuses") { statuses().all { it.second == UNKNOWN } }
    }
}
