/*
 * Drives the settings screen from the real login screen under Robolectric. It checks three things
 * in order: the toolbar arrow discards an edited server, saving a blank server stores the default
 * URL, and saving a server with dark mode persists both, switches the app to night mode and makes
 * a new login screen that shows the new server. Every test starts from a cleared store holding the
 * shared test server, and that saved URL is what openSettings waits for before handing back the
 * screen and its binding.
 */
package com.belratec.rjdviewer.ui.settings

import android.content.res.Configuration
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.TestSupport
import com.belratec.rjdviewer.TestSupport.waitFor
import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.databinding.ActivitySettingsBinding
import com.belratec.rjdviewer.ui.login.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen, opened from the login screen as the app does. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val settings = TestSupport.app.settingsRepository
    private val newServer = "http://127.0.0.1:5999"

    @Before
    fun setUp() = runBlocking {
        TestSupport.clearStore()
        settings.saveSettings(AppSettings(serverUrl = TestSupport.server.baseUrl()))
    }

    /**
     * AppCompatDelegate's default night mode is static and process-wide, so the dark mode set by
     * the save would otherwise carry into later tests.
     */
    @After
    fun tearDown() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    private fun openSettings(login: LoginActivity): Pair<SettingsActivity, ActivitySettingsBinding> {
        login.findViewById<View>(R.id.btnSettings).performClick()
        // Robolectric records the intent started by the settings button instead of launching it,
        // so the screen is built from that intent and setup() takes it through create, start and
        // resume.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // View binding needs the layout root, which is taken here to be the toolbar's parent.
        val binding = ActivitySettingsBinding.bind(screen.findViewById<View>(R.id.toolbar)!!.parent as View)
        // The URL field is filled only once the stored settings are read, so edits made before
        // this wait could be overwritten by the load.
        waitFor("the settings") { binding.etServerUrl.text.toString() == TestSupport.server.baseUrl() }
        return screen to binding
    }

    @Test
    fun savesServerAndDarkModeForTheLoginScreen() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()

        // The back arrow closes without saving.
        val (first, firstBinding) = openSettings(login)
        assertFalse(firstBinding.switchDarkMode.isChecked)
        firstBinding.etServerUrl.setText(newServer)
        // The toolbar's first ImageButton is taken to be its navigation arrow.
        TestSupport.views(firstBinding.toolbar).first { it is ImageButton }.performClick()
        assertTrue(first.isFinishing)
        assertEquals(TestSupport.server.baseUrl(), runBlocking { settings.getSettings().serverUrl })

        // Salvar with a blank server stores the default one.
        val (blank, blankBinding) = openSettings(login)
        blankBinding.etServerUrl.setText(" ")
        blankBinding.btnSave.performClick()
        waitFor("the save") { blank.isFinishing }
        // A blank or whitespace-only field (" " here) is stored as AppSettings.DEFAULT_SERVER_URL,
        // not as an empty string.
        assertEquals(AppSettings.DEFAULT_SERVER_URL, runBlocking { settings.getSettings().serverUrl })
        // Restores the test server, because the next openSettings waits for exactly that URL to
        // appear in the field.
        runBlocking { settings.saveSettings(AppSettings(serverUrl = TestSupport.server.baseUrl())) }

        // Salvar stores both, applies dark mode at once and closes.
        val (second, binding) = openSettings(login)
        binding.etServerUrl.setText(newServer)
        binding.switchDarkMode.isChecked = true
        binding.btnSave.performClick()
        waitFor("the save") { second.isFinishing }
        assertEquals(AppSettings(newServer, darkMode = true), runBlocking { settings.getSettings() })
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // The login screen, made anew in the dark theme, takes the new server in its Conectar form.
        val recreated = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
            .filterIsInstance<LoginActivity>().single()
        assertNotEquals(login, recreated)
        recreated.findViewById<View>(R.id.nav_connect).performClick()
        waitFor("the Conectar form") { recreated.findViewById<EditText>(R.id.etServer)?.text.toString() == newServer }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // It shows the night colours, which differ from the day ones.
        fun surface(mode: Int) = ContextCompat.getColor(recreated.createConfigurationContext(Configuration(recreated.resources.configuration)
            .apply { uiMode = mode or (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) }), R.color.surface_background)
        assertEquals(surface(Configuration.UI_MODE_NIGHT_YES), ContextCompat.getColor(recreated, R.color.surface_background))
        // Without a distinct night colour, the previous check would pass even if the theme never
        // changed.
        assertNotEquals(surface(Configuration.UI_MODE_NIGHT_NO), surface(Configuration.UI_MODE_NIGHT_YES))
    }
}
