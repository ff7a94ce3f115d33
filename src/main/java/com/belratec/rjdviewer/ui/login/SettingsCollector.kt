/*
 * Forwards each emitted AppSettings value to the view model's settings LiveData by posting it.
 */
package com.belratec.rjdviewer.ui.login

import com.belratec.rjdviewer.data.model.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(private val viewModel: LoginViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        viewModel._settings.postValue(settings)
    }
}
