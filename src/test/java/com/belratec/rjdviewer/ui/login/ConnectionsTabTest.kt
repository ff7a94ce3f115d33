/*
 * Drives the login screen's Conexões tab: the store chips, adding, renaming and deleting stores
 * through dialogs, and opening or deleting the saved connections of the selected store. The
 * activity getter reads controller each time, so after start is called again it refers to the new
 * activity. The dialog helpers reach the current dialog through TestSupport.dialog and click items
 * by position or buttons by their text. Most checks poll with waitFor because repository writes
 * update the lists asynchronously.
 */
package com.belratec.rjdviewer.ui.login

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.TestSupport
import com.belratec.rjdviewer.TestSupport.byText
import com.belratec.rjdviewer.TestSupport.dialog
import com.belratec.rjdviewer.TestSupport.texts
import com.belratec.rjdviewer.TestSupport.waitFor
import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.data.model.SavedConnection
import com.belratec.rjdviewer.data.model.StoreProfile
import com.belratec.rjdviewer.ui.settings.SettingsActivity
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

/** The Conexões tab of the login screen: stores and saved connections. */
@RunWith(RobolectricTestRunner::class)
class ConnectionsTabTest {
    private val repository get() = TestSupport.app.connectionRepository
    private lateinit var controller: ActivityController<LoginActivity>
    /**
     * A getter, so after start replaces controller this returns the newest activity.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() = runBlocking {
        TestSupport.clearStore()
        TestSupport.app.settingsRepository.saveSettings(AppSettings(serverUrl = TestSupport.server.baseUrl()))
    }

    private fun start() {
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Stores load asynchronously; even after clearStore the list holds Geral, so a non-empty
        // list means loading has finished.
        waitFor("the stores") { storeNames().isNotEmpty() }
    }

    private fun list(id: Int): RecyclerView = activity.findViewById(id)!!
    private fun storeNames() = texts(list(R.id.rvStores))
    private fun connectionTexts() = texts(list(R.id.rvConnections))
    /**
     * Reads the selection from the chip adapter itself rather than from the chips' appearance.
     */
    private fun selectedStore() = (list(R.id.rvStores).adapter as StoreChipAdapter).selectedStoreId

    /**
     * The labels of the current AlertDialog's list items, in order.
     */
    private fun dialogItems() = (dialog() as AlertDialog).listView.let { l -> (0 until l.adapter.count).map { l.adapter.getItem(it).toString() } }
    private fun chooseInDialog(item: String) = (dialog() as AlertDialog).listView.let { l ->
        val position = dialogItems().indexOf(item)
        // Clicks the child view at the label's position, as a user tap would, so the dialog's item
        // listener runs.
        l.performItemClick(l.getChildAt(position), position, position.toLong())
    }

    private fun typeInDialogAndSave(text: String) {
        // Types into the first EditText of the dialog, then presses the button found by its text
        // Salvar.
        TestSupport.views(dialog()!!.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        byText(activity, "Salvar").performClick()
    }

    @Test
    fun opensOnConnectionsWithGeralAndSwitchesTabs() {
        start()
        assertEquals(listOf("Geral"), storeNames())
        // With no saved connections the empty-list message is visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvConnectionsEmpty).visibility)
        activity.findViewById<View>(R.id.nav_connect).performClick()
        waitFor("the Conectar tab") { activity.findViewById<View>(R.id.etClientId)?.isShown == true }
        activity.findViewById<View>(R.id.nav_connections).performClick()
        waitFor("the Conexões tab") { activity.findViewById<View>(R.id.rvStores)?.isShown == true }
        activity.findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun storesAreAddedSelectedRenamedAndDeleted() {
        start()
        // Add: a blank name adds nothing, a name adds the store, which becomes the selected one.
        activity.findViewById<View>(R.id.btnAddStore).performClick()
        // Blank name: the later check expects exactly Geral and Loja Centro, which shows this save
        // added nothing.
        typeInDialogAndSave("  ")
        activity.findViewById<View>(R.id.btnAddStore).performClick()
        typeInDialogAndSave("Loja Centro")
        waitFor("the new store and its message") {
            // Both the new chip and the snackbar text must appear.
            storeNames() == listOf("Geral", "Loja Centro") && "Loja criada" in texts(activity.window.decorView)
        }
        // The new store is the second one in the flow; its id comes from the repository.
        val shop = runBlocking { repository.stores.first() }[1].id
        assertEquals(shop, selectedStore())

        // Select Geral by its chip; the choice outlives a restart.
        byText(activity, "Geral").performClick()
        waitFor("Geral selected") { selectedStore() == "default" }
        // Destroying and starting again shows the selection was persisted, not only held by the
        // activity.
        controller.pause().stop().destroy()
        start()
        assertEquals("default", selectedStore())

        // Geral only offers rename.
        byText(activity, "Geral").performLongClick()
        // Long-pressing Geral offers only rename.
        assertEquals(listOf("Renomear"), dialogItems())
        dialog()!!.dismiss()

        // Rename, then delete: the store's connections move to Geral.
        runBlocking { repository.upsert(SavedConnection("c1", "Caixa", "111-222-333", "", storeId = shop)) }
        byText(activity, "Loja Centro").performLongClick()
        assertEquals(listOf("Renomear", "Remover"), dialogItems())
        chooseInDialog("Renomear")
        typeInDialogAndSave("Loja Sul")
        waitFor("the rename") { storeNames() == listOf("Geral", "Loja Sul") }
        byText(activity, "Loja Sul").performLongClick()
        chooseInDialog("Remover")
        // Confirms the removal in the confirmation dialog.
        byText(activity, "Remover").performClick()
        // After deleting the selected store the selection falls back to Geral, and Caixa now
        // appears in Geral's list.
        waitFor("the deletion") { storeNames() == listOf("Geral") && "Caixa" in connectionTexts() }
        assertEquals("default", selectedStore())
    }

    @Test
    fun savedConnectionsOfTheSelectedStoreOpenOrAreDeleted() {
        runBlocking {
            // Saved as bare digits; the list shows the id with dashes.
            repository.upsert(SavedConnection("c1", "Escritório", "123456789", "http://pc", storeId = "default"))
            // saveStore's returned id places c2 in a second store that is not selected, so it must
            // not be listed.
            repository.upsert(SavedConnection("c2", "Outra loja", "111-222-333", "", storeId = repository.saveStore(StoreProfile("", "Loja 2"))))
            repository.setLastStoreId("default")
        }
        start()
        waitFor("the connections") { connectionTexts().isNotEmpty() }
        // The first two texts of the list are the name followed by the formatted id.
        assertEquals(listOf("Escritório", "123-456-789"), connectionTexts().take(2))
        assertFalse("Outra loja" in connectionTexts())

        // A tap opens the Conectar tab filled with the connection.
        byText(activity, "Escritório").performClick()
        waitFor("the Conectar tab") { activity.findViewById<View>(R.id.etClientId)?.isShown == true }
        assertEquals("123456789", activity.findViewById<EditText>(R.id.etClientId).text.toString())
        assertEquals("Escritório", activity.findViewById<EditText>(R.id.etName).text.toString())
        // The connection's server URL fills the server field as well.
        assertEquals("http://pc", activity.findViewById<EditText>(R.id.etServer).text.toString())

        // A long press asks, then deletes.
        activity.findViewById<View>(R.id.nav_connections).performClick()
        // Waits for the list to be shown and filled again after switching back to the tab.
        waitFor("the list") { activity.findViewById<View>(R.id.rvConnections)?.isShown == true && connectionTexts().isNotEmpty() }
        byText(activity, "Escritório").performLongClick()
        // The confirmation dialog names the connection to be removed.
        assertTrue(texts(dialog()!!.window!!.decorView).any { "Escritório" in it })
        byText(activity, "Remover").performClick()
        waitFor("the deletion") { connectionTexts().isEmpty() }
        // With the last connection deleted, the empty-list message comes back.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvConnectionsEmpty).visibility)
    }
}
