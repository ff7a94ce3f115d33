/*
 * Turns a connect form into a saved connection and persists it. It then records the chosen store
 * as both the last-used and the selected store, and writes the form's server URL into the app
 * settings. Finally it shows a confirmation and refreshes the online status. Any exception along
 * the way becomes a user message instead.
 */
package com.belratec.rjdviewer.ui.login

import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.data.model.ConnectForm
import com.belratec.rjdviewer.data.model.SavedConnection
import com.belratec.rjdviewer.data.model.StoreProfile
import com.belratec.rjdviewer.util.ClientIdHelper

import java.util.UUID

internal class SaveConnectionTask(private val form: ConnectForm, private val viewModel: LoginViewModel) {
    suspend fun run() {
        try {
            val normalized = ClientIdHelper.normalize(form.clientId)
            // For example, a blank form store id with no selected id resolves to
            // StoreProfile.DEFAULT_STORE_ID. A non-blank form store id always wins.
            val storeId = if (form.storeId.isBlank()) viewModel._selectedStoreId.value ?: StoreProfile.DEFAULT_STORE_ID else form.storeId
            
            // Every save generates a new random id.
            val connection = SavedConnection(
                id = UUID.randomUUID().toString(),
                name = if (form.name.isBlank()) ClientIdHelper.formatDisplay(normalized) else form.name,
                clientId = normalized,
                serverUrl = form.serverUrl,
                storeId = storeId
            )
            
            viewModel.connectionRepository.upsert(connection)
            viewModel.connectionRepository.setLastStoreId(storeId)
            viewModel._selectedStoreId.value = storeId
            
            // If no settings have loaded yet, the server URL is applied on top of default
            // AppSettings.
            val currentSettings = viewModel._settings.value ?: AppSettings()
            val updatedSettings = currentSettings.copy(serverUrl = form.serverUrl)
            viewModel.settingsRepository.saveSettings(updatedSettings)
            
            viewModel._message.value = "Conexão salva"
            viewModel.refreshOnlineStatus()
        } catch (e: Exception) {
            // Steps finished before the failure stay in effect. An exception without a message
            // shows the generic text.
            viewModel._message.value = e.message ?: "Erro ao salvar"
        }
    }
}
