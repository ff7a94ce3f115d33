/*
 * Builds the app-wide repositories once in onCreate and hands both the same LocalStore instance,
 * so settings and connections share one store.
 */
package com.belratec.rjdviewer

import android.app.Application
import com.belratec.rjdviewer.data.local.LocalStore
import com.belratec.rjdviewer.data.repository.ConnectionRepository
import com.belratec.rjdviewer.data.repository.SettingsRepository

class RJDViewerApplication : Application() {

    /**
     * Lateinit with a private setter means only this class assigns it, and reading it before
     * onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var settingsRepository: SettingsRepository
        private set

    lateinit var connectionRepository: ConnectionRepository
        private set

    override fun onCreate() {
        super.onCreate()
        val localStore = LocalStore(this)
        settingsRepository = SettingsRepository(localStore)
        connectionRepository = ConnectionRepository(localStore)
    }
}
