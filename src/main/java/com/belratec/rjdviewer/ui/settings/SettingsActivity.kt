/*
 * Loads the server URL and dark-mode flag from the settings repository into the form, and on save
 * writes a new settings object, applies the theme and closes. Loading and saving each run in
 * lifecycleScope coroutines, so the fields may fill in only after the layout is already shown.
 */
package com.belratec.rjdviewer.ui.settings

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.RJDViewerApplication
import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.databinding.ActivitySettingsBinding
import com.belratec.rjdviewer.util.ThemeHelper
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    /**
     * The cast runs on each access and requires the application class to be RJDViewerApplication.
     */
    private val app get() = application as RJDViewerApplication
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The back arrow closes the screen without saving anything.
        binding.toolbar.setNavigationOnClickListener { finish() }

        lifecycleScope.launch {
            val settings = app.settingsRepository.getSettings()
            binding.etServerUrl.setText(settings.serverUrl)
            binding.switchDarkMode.isChecked = settings.darkMode
        }

        binding.btnSave.setOnClickListener {
            lifecycleScope.launch {
                // The fallback URL is used when the field text is null, empty or blank, as in ConnectFragment.
                val url = binding.etServerUrl.text?.toString()?.trim().orEmpty()
                    .ifBlank { AppSettings.DEFAULT_SERVER_URL }

                val darkMode = binding.switchDarkMode.isChecked
                // The stored settings are read again so that savedUsername, which this screen does
                // not edit, is carried into the new object rather than lost.
                val current = app.settingsRepository.getSettings()
                val newSettings = AppSettings(
                    serverUrl = url,
                    darkMode = darkMode,
                    savedUsername = current.savedUsername,
                )
                app.settingsRepository.saveSettings(newSettings)
                // The theme is switched only after the save call, so what is shown matches what
                // was stored.
                ThemeHelper.applyDarkMode(newSettings.darkMode)
                // A toast outlives this screen, which finishes right below.
                Toast.makeText(applicationContext, R.string.btn_save, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}
