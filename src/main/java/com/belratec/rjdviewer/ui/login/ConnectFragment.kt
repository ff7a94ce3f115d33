/*
 * Drives a connection form whose server, client id, name and store picker feed a LoginViewModel
 * shared with the host activity. Settings fill in the server field, and the connecting flag drives
 * the progress bar. The store list and the selected id arrive through separate observers, so each
 * one stores its value and then calls syncStoreSelection to match the picker to a real store. Both
 * buttons go through submit, which builds a ConnectForm and either connects or only saves it.
 */
package com.belratec.rjdviewer.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belratec.rjdviewer.RJDViewerApplication
import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.data.model.ConnectForm
import com.belratec.rjdviewer.data.model.SavedConnection
import com.belratec.rjdviewer.data.model.StoreProfile
import com.belratec.rjdviewer.databinding.FragmentConnectBinding
import kotlinx.coroutines.launch

class ConnectFragment : Fragment() {

    private var _binding: FragmentConnectBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView, so callbacks that may run outside that
     * window check _binding first.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so every fragment using activityViewModels there gets the same
     * LoginViewModel, built from the application's repositories.
     */
    private val viewModel: LoginViewModel by activityViewModels {
        val app = requireActivity().application as RJDViewerApplication
        LoginViewModel.Factory(app.settingsRepository, app.connectionRepository)
    }

    private var storesCache: List<StoreProfile> = emptyList()
    /**
     * Stays "default" until a store is picked or synced, and is used whenever no real id is known.
     */
    private var selectedStoreId: String = StoreProfile.DEFAULT_STORE_ID

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentConnectBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnConnect.setOnClickListener { submit(connect = true) }
        binding.btnSaveConnection.setOnClickListener { submit(connect = false) }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Collected, not observed: an observer added on each start would pile up.
                    viewModel.settings.asFlow().collect { settings ->
                        if (settings == null) return@collect
                        // Only a blank field is filled, so later settings updates never overwrite
                        // what the user typed.
                        if (binding.etServer.text.isNullOrBlank()) {
                            binding.etServer.setText(
                                settings.serverUrl.ifBlank { AppSettings.DEFAULT_SERVER_URL }
                            )
                        }
                    }
                }
                launch {
                    viewModel.isConnecting.asFlow().collect { connecting ->
                        binding.progressConnect.visibility =
                            if (connecting == true) View.VISIBLE else View.GONE
                        // Only Connect is disabled while connecting, so Save remains usable.
                        binding.btnConnect.isEnabled = connecting != true
                    }
                }
            }
        }

        viewModel.stores.observe(viewLifecycleOwner) { stores ->
            storesCache = stores
            val labels = stores.map { it.name }
            val adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_list_item_1,
                labels
            )
            binding.etStore.setAdapter(adapter)
            binding.etStore.setOnItemClickListener { _, _, position, _ ->
                selectedStoreId = stores.getOrNull(position)?.id ?: StoreProfile.DEFAULT_STORE_ID
            }
            // Runs again because the new list may hold a different store for the current id.
            syncStoreSelection()
        }

        viewModel.selectedStoreId.observe(viewLifecycleOwner) { id ->
            selectedStoreId = id
            syncStoreSelection()
        }
    }

    /**
     * Public entry for loading a saved connection, and it does nothing when the view is gone or no
     * connection is given.
     */
    fun fillForm(connection: SavedConnection?) {
        if (_binding == null || connection == null) return
        binding.etServer.setText(connection.serverUrl)
        binding.etClientId.setText(connection.clientId)
        binding.etName.setText(connection.name)
        selectedStoreId = connection.storeId.ifBlank { StoreProfile.DEFAULT_STORE_ID }
        syncStoreSelection()
    }

    /**
     * Turns selectedStoreId into the id of a real listed store: with stores [a, b] and selected
     * "x", it becomes "a". With an empty list, the id and the text stay unchanged.
     */
    private fun syncStoreSelection() {
        if (_binding == null) return
        // Falls back to the first known store when the selected id is not in the list
        val store = storesCache.find { it.id == selectedStoreId }
            ?: storesCache.firstOrNull()
            ?: return
        selectedStoreId = store.id
        // Passing false sets the text without filtering or opening the dropdown.
        binding.etStore.setText(store.name, false)
    }

    private fun submit(connect: Boolean) {
        val server = binding.etServer.text?.toString()?.trim().orEmpty()
            .ifBlank { AppSettings.DEFAULT_SERVER_URL }
        val clientId = binding.etClientId.text?.toString()?.trim().orEmpty()
        val name = binding.etName.text?.toString()?.trim().orEmpty()
        // A blank client id ends the call with no message, while a blank server falls back to the
        // default URL.
        if (clientId.isBlank()) return

        val form = ConnectForm(
            server,
            clientId,
            name,
            selectedStoreId
        )
        if (connect) viewModel.connect(form) else viewModel.saveConnection(form)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed view hierarchy be released while the fragment
        // lives on.
        _binding = null
    }
}
