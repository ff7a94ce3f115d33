/*
 * Forwards app settings, the auth session and the technician client id to a single LocalStore;
 * settings is offered both as a Flow for observers and as a one-shot suspend read.
 */
package com.belratec.rjdviewer.data.repository

import com.belratec.rjdviewer.data.local.LocalStore
import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.data.model.AuthSession
import kotlinx.coroutines.flow.Flow

class SettingsRepository(private val store: LocalStore) {
    val settings: Flow<AppSettings> = store.settings
    suspend fun getSettings(): AppSettings = store.getSettings()
    suspend fun saveSettings(settings: AppSettings) = store.saveSettings(settings)
    suspend fun saveAuthSession(session: AuthSession) = store.saveAuthSession(session)
    /**
     * The result may be null, so callers must handle a missing session.
     */
    suspend fun loadAuthSession(): AuthSession? = store.loadAuthSession()
    suspend fun loadTechnicianClientId(): String? = store.loadTechnicianClientId()
    suspend fun saveTechnicianClientId(clientId: String) = store.saveTechnicianClientId(clientId)
}
