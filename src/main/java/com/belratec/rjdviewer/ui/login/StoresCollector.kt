/*
 * Forwards each emitted list of store profiles to the view model's stores LiveData by posting it.
 */
package com.belratec.rjdviewer.ui.login

import com.belratec.rjdviewer.data.model.StoreProfile

import kotlinx.coroutines.flow.FlowCollector

internal class StoresCollector(private val viewModel: LoginViewModel) : FlowCollector<List<StoreProfile>> {
    override suspend fun emit(stores: List<StoreProfile>) {
        viewModel._stores.postValue(stores)
    }
}
