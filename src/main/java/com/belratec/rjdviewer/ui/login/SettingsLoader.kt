/*
 * Streams repository settings into the view model through a SettingsCollector.
 */
package com.belratec.rjdviewer.ui.login

internal class SettingsLoader(private val viewModel: LoginViewModel) {
    suspend fun run() {
        viewModel.settingsRepository.settings.collect(SettingsCollector(viewModel))
    }
}
