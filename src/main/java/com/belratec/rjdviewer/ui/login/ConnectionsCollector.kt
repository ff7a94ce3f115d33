/*
 * Forwards each emitted list of saved connections to the view model's connections LiveData by
 * posting it.
 */
package com.belratec.rjdviewer.ui.login

import com.belratec.rjdviewer.data.model.SavedConnection

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionsCollector(private val viewModel: LoginViewModel) : FlowCollector<List<SavedConnection>> {
    override suspend fun emit(connections: List<SavedConnection>) {
        viewModel._connectionsLive.postValue(connections)
    }
}
