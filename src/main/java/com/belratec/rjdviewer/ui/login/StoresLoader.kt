/*
 * Streams the repository's stores into the view model through a StoresCollector.
 */
package com.belratec.rjdviewer.ui.login

internal class StoresLoader(private val viewModel: LoginViewModel) {
    suspend fun run() {
        viewModel.connectionRepository.stores.collect(StoresCollector(viewModel))
    }
}
