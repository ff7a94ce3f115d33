package com.belratec.rjdviewer.ui.login

internal class ConnectionsLoader(private val viewModel: LoginViewModel) {
    /**
     * Returns only by cancellation of the calling coroutine.
     */
    suspend fun run() {
        // Collecting a StateFlow never completes normally
        viewModel.allConnections.collect(ConnectionsCollector(viewModel))
    }
}
