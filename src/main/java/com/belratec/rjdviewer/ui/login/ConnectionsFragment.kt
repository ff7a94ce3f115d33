/*
 * Shows the user's stores as a horizontal row of chips and recent connections as a vertical list,
 * both filled from LiveData on a LoginViewModel shared with the hosting activity. Taps and long
 * presses open dialogs, and confirming a dialog calls the view model to add, rename or delete a
 * store or delete a connection. Choosing a connection hands it to the activity through
 * LoginNavigator. Online monitoring runs only between onStart and onStop. The view binding is
 * valid only from onCreateView until onDestroyView.
 */
package com.belratec.rjdviewer.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.RJDViewerApplication
import com.belratec.rjdviewer.data.model.StoreProfile
import com.belratec.rjdviewer.databinding.FragmentConnectionsBinding

class ConnectionsFragment : Fragment() {

    private var _binding: FragmentConnectionsBinding? = null
    /**
     * Non-null view of _binding that throws if used before onCreateView or after onDestroyView, so
     * only touch it while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so this fragment shares one instance with the activity and its other
     * fragments; the factory lambda runs only if that instance does not exist yet.
     */
    private val viewModel: LoginViewModel by activityViewModels {
        val app = requireActivity().application as RJDViewerApplication
        LoginViewModel.Factory(app.settingsRepository, app.connectionRepository)
    }

    private lateinit var storeAdapter: StoreChipAdapter
    private lateinit var connectionAdapter: RecentConnectionAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentConnectionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        storeAdapter = StoreChipAdapter(
            onSelect = { store -> viewModel.selectStore(store) },
            onLongPress = { store -> showStoreOptions(store) }
        )
        binding.rvStores.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.rvStores.adapter = storeAdapter

        connectionAdapter = RecentConnectionAdapter(
            onConnect = { item ->
                (requireActivity() as LoginNavigator).openConnectTab(item.connection)
            },
            onDelete = { item ->
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.dialog_delete_connection_title)
                    .setMessage(getString(R.string.dialog_delete_connection_message, item.connection.name))
                    .setPositiveButton(R.string.btn_delete) { _, _ ->
                        viewModel.deleteConnection(item.connection.id)
                    }
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show()
            }
        )
        binding.rvConnections.layoutManager = LinearLayoutManager(requireContext())
        binding.rvConnections.adapter = connectionAdapter

        binding.btnAddStore.setOnClickListener { showAddStoreDialog() }

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // never write to a cleared binding.
        viewModel.stores.observe(viewLifecycleOwner) { list ->
            storeAdapter.submitList(list)
        }
        viewModel.selectedStoreId.observe(viewLifecycleOwner) { id ->
            storeAdapter.selectedStoreId = id
        }
        viewModel.connections.observe(viewLifecycleOwner) { list ->
            connectionAdapter.submitList(list)
            // The empty-state label is visible only when the list has no items; any item hides it.
            binding.tvConnectionsEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun showAddStoreDialog() {
        val input = EditText(requireContext())
        input.hint = getString(R.string.dialog_add_store_hint)
        // Padding values are raw pixels, not dp, so the spacing changes with screen density.
        input.setPadding(48, 32, 48, 32)

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dialog_add_store_title)
            .setView(input)
            .setPositiveButton(R.string.btn_save) { _, _ ->
                viewModel.addStore(input.text?.toString().orEmpty())
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun showStoreOptions(store: StoreProfile) {
        // The default store is offered only Rename, which keeps it from being deleted through this
        // menu.
        val options = if (store.id == StoreProfile.DEFAULT_STORE_ID) {
            arrayOf(getString(R.string.btn_rename))
        } else {
            arrayOf(getString(R.string.btn_rename), getString(R.string.btn_delete))
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(store.name)
            .setItems(options) { _, which ->
                when (options[which]) {
                    getString(R.string.btn_rename) -> showRenameStoreDialog(store)
                    getString(R.string.btn_delete) -> showDeleteStoreDialog(store)
                }
            }
            .show()
    }

    private fun showRenameStoreDialog(store: StoreProfile) {
        val input = EditText(requireContext())
        // The field starts with the current name so the user edits it rather than retyping it.
        input.setText(store.name)
        input.setPadding(48, 32, 48, 32)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dialog_rename_store_title)
            .setView(input)
            .setPositiveButton(R.string.btn_save) { _, _ ->
                viewModel.renameStore(store, input.text?.toString().orEmpty())
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun showDeleteStoreDialog(store: StoreProfile) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dialog_delete_store_title)
            .setMessage(getString(R.string.dialog_delete_store_message, store.name))
            .setPositiveButton(R.string.btn_delete) { _, _ -> viewModel.deleteStore(store) }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    override fun onStart() {
        super.onStart()
        // Monitoring starts each time the fragment becomes visible, and a refresh is requested
        // right away alongside it.
        viewModel.startOnlineMonitoring()
        viewModel.refreshOnlineNow()
    }

    override fun onStop() {
        // Monitoring stops before super.onStop, so it is never left running while the fragment is
        // stopped.
        viewModel.stopOnlineMonitoring()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed view hierarchy be garbage collected while the
        // fragment instance lives on.
        _binding = null
    }
}
