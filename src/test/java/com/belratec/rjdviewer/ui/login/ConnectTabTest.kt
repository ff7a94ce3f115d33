/*
 * Drives the login screen's Conectar tab under Robolectric against the shared TestSupport server.
 * The tests cover saving a connection into a chosen store, connecting to the accepting PC and
 * opening SessionActivity, failed attempts that end cleanly, and form state that survives
 * recreation. setUp clears the store and points the settings at the server; openConnectTab then
 * switches tabs and waits for the store and server fields to fill. submit clears seen, fills the
 * id and name, and clicks a button. shown collects every text visible in the window, so a brief
 * snackbar message still matches after it disappears.
 */
package com.belratec.rjdviewer.ui.login

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.TestSupport
import com.belratec.rjdviewer.TestSupport.ACCEPTING_PC
import com.belratec.rjdviewer.TestSupport.REFUSING_PC
import com.belratec.rjdviewer.TestSupport.waitFor
import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.data.model.SavedConnection
import com.belratec.rjdviewer.data.model.StoreProfile
import com.belratec.rjdviewer.signaling.SignalingClient
import com.belratec.rjdviewer.ui.session.SessionActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.ServerSocket

/** The Conectar tab: saving a connection and connecting to a PC through the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ConnectTabTest {
    private val connections = TestSupport.app.connectionRepository
    private val settings = TestSupport.app.settingsRepository
    private lateinit var controller: ActivityController<LoginActivity>
    private lateinit var activity: LoginActivity

    @Before
    fun setUp() = runBlocking {
        TestSupport.clearStore()
        settings.saveSettings(AppSettings(serverUrl = TestSupport.server.baseUrl()))
    }

    /** Opens the login screen on the Conectar tab, with the stores loaded. */
    private fun openConnectTab() {
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<View>(R.id.nav_connect).performClick()
        // The store and server fields fill asynchronously; waiting for both keeps later assertions
        // from reading empty fields.
        waitFor("the Conectar tab") { field(R.id.etStore).text.isNotEmpty() && field(R.id.etServer).text.isNotEmpty() }
    }

    private fun field(id: Int): EditText = activity.findViewById(id)!!
    /** Texts shown since the last submit: messages come and go as snackbars. */
    private val seen = mutableSetOf<String>()
    /**
     * Adds whatever texts are in the window now before checking, so a message counts once it has
     * appeared at any poll since the last submit.
     */
    private fun shown(message: String) = seen.apply { addAll(TestSupport.texts(activity.window.decorView)) }.contains(message)
    /**
     * The first emission of the connections flow, that is, the list as currently saved.
     */
    private fun saved() = runBlocking { connections.connections.first() }

    private fun submit(button: Int, clientId: String, name: String = "") {
        // Clearing first means a message left over from an earlier submit cannot satisfy a later
        // check.
        seen.clear()
        field(R.id.etClientId).setText(clientId)
        field(R.id.etName).setText(name)
        activity.findViewById<View>(button).performClick()
    }

    @Test
    fun savesAConnectionInTheChosenStore() {
        // saveStore returns the new store's id, which is used to check which store the connection
        // lands in.
        val shop = runBlocking { connections.saveStore(StoreProfile("", "Loja 2")) }
        // "default" is the Geral store's id, the store the picker must start on.
        runBlocking { connections.setLastStoreId("default") }
        openConnectTab()
        // The picker lists the stores and starts on the selected one; the server field on the saved URL.
        val picker = activity.findViewById<AutoCompleteTextView>(R.id.etStore)
        assertEquals("Geral", picker.text.toString())
        assertEquals(listOf("Geral", "Loja 2"), (0 until picker.adapter.count).map { picker.adapter.getItem(it).toString() })
        assertEquals(TestSupport.server.baseUrl(), field(R.id.etServer).text.toString())

        // Pick "Loja 2", give another server, save with no name: the formatted id names it.
        picker.setText("Loja 2", false)
        // setText with filter false does not open the list; the item click at position 1 is what
        // actually selects Loja 2.
        picker.onItemClickListener.onItemClick(null, null, 1, 1L)
        field(R.id.etServer).setText("http://127.0.0.1:1")
        // Nine digits and no name, so both the name and the clientId become "123-456-789".
        submit(R.id.btnSaveConnection, "123456789")
        waitFor("the save") { shown("Conexão salva") }
        val connection = saved().single()
        assertEquals(listOf("123-456-789", "123-456-789", shop, "http://127.0.0.1:1"),
            listOf(connection.name, connection.clientId, connection.storeId, connection.serverUrl))
        // Saving also stored the typed server URL in the settings.
        assertEquals("http://127.0.0.1:1", runBlocking { settings.getSettings().serverUrl })

        // An id without 9 digits is refused; a blank one does nothing.
        submit(R.id.btnSaveConnection, "12-345")
        waitFor("the refusal") { shown("ID deve conter 9 dígitos.") }
        // Moves the clock past the snackbar's display time, so the refusal text is gone before the
        // blank-id check reads the window.
        TestSupport.advance(5_000)
        submit(R.id.btnSaveConnection, " ")
        TestSupport.advance(100)
        // A blank id shows neither message, and the saved list stays at one entry.
        assertFalse(shown("ID deve conter 9 dígitos.") || shown("Conexão salva"))
        assertEquals(1, saved().size)
    }

    @Test
    fun connectsToAnAcceptingPcAndOpensTheSession() {
        // A stale URL under the reserved .invalid domain; the typed URL must win and is persisted
        // by the connect (checked at the end).
        runBlocking { settings.saveSettings(AppSettings(serverUrl = "http://antigo.invalid")) }
        openConnectTab()
        field(R.id.etServer).setText(TestSupport.server.baseUrl())
        // The id goes in without dashes, and the saved clientId is expected in dashed form.
        submit(R.id.btnConnect, ACCEPTING_PC.replace("-", ""), "Escritório")
        // While the connect runs, the progress indicator is visible and the button is disabled.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressConnect).visibility)
        assertFalse(activity.findViewById<View>(R.id.btnConnect).isEnabled)
        // peekNextStartedActivity leaves the intent in place for the nextStartedActivity read that
        // follows.
        waitFor("the session screen") { shadowOf(activity).peekNextStartedActivity() != null }

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SessionActivity::class.java.name, intent.component!!.className)
        val technician = runBlocking { settings.loadTechnicianClientId() }!!
        assertEquals(TestSupport.server.baseUrl(), intent.getStringExtra("extra_server_url"))
        assertEquals("", intent.getStringExtra("extra_auth_token"))
        // The host name is the name the server reports for the PC, not the name typed into the
        // form.
        assertEquals("PC-ESCRITORIO", intent.getStringExtra("extra_host_name"))
        assertEquals(technician, intent.getStringExtra("extra_client_id"))
        assertTrue(intent.getStringExtra("extra_session_id")!!.isNotBlank())
        assertEquals(listOf("Escritório" to ACCEPTING_PC), saved().map { it.name to it.clientId })
        assertEquals(TestSupport.server.baseUrl(), runBlocking { settings.getSettings().serverUrl })
        // The button is enabled again after the session screen has been started.
        waitFor("the button back") { activity.findViewById<View>(R.id.btnConnect).isEnabled }
    }

    @Test
    fun failedConnectsEndWithAMessageAndTheButtonBack() {
        openConnectTab()
        // The port of a socket that was bound and then closed, so nothing listens there.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Each case holds a server URL, a client id and the expected message; null means only the
        // button's return is awaited.
        val cases = listOf(
            Triple(TestSupport.server.baseUrl(), REFUSING_PC, "Conexão recusada pelo cliente."),
            Triple(TestSupport.server.baseUrl(), "111-111-111", "Cliente 111-111-111 não está online."),
            Triple(TestSupport.server.baseUrl(), "12345", "ID deve conter 9 dígitos."),
            Triple("http://127.0.0.1:$closedPort", ACCEPTING_PC, null),
        )
        // The cases run in order on one activity, and each waits for the button to be enabled
        // again before the next submit.
        for ((server, clientId, message) in cases) {
            field(R.id.etServer).setText(server)
            submit(R.id.btnConnect, clientId)
            waitFor("the end of $clientId at $server") {
                activity.findViewById<View>(R.id.btnConnect).isEnabled && (message == null || shown(message))
            }
        }
        // No case started SessionActivity or saved a connection.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals(emptyList<SavedConnection>(), saved())
        // Each failed attempt closed its signaling connection: the technician is offline again.
        val technician = runBlocking { settings.loadTechnicianClientId() }!!
        // A second client asks the server whether the technician id from the settings is still
        // online.
        val probe = SignalingClient()
        runBlocking { probe.connect(TestSupport.server.baseUrl()) }
        // Polled because the disconnects reach the server asynchronously.
        waitFor("the technician offline") { runBlocking { probe.getOnlineClientIds(listOf(technician)) }.isEmpty() }
        runBlocking { probe.disconnect() }
    }

    @Test
    fun theConnectFormOutlivesARecreation() {
        openConnectTab()
        field(R.id.etClientId).setText("123")
        // recreate destroys and rebuilds the activity; the selected tab and the typed id must come
        // back from saved state.
        activity = controller.recreate().get()
        assertEquals(R.id.nav_connect, activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId)
        assertEquals("123", field(R.id.etClientId).text.toString())
    }
}
