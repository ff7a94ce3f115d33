/*
 * Shows the saved connections as a RecyclerView list, where each row displays the name, the
 * formatted client id and an online-status indicator. The caller submits lists of
 * ConnectionListItem, and DiffUtil matches rows by connection id to decide which rows need
 * rebinding. ViewHolder.bind fills each row and routes a tap to onConnect and a long press to
 * onDelete. bindStatus maps each of the four ConnectionOnlineStatus values to a dot drawable, a
 * label and a text color.
 */
package com.belratec.rjdviewer.ui.login

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.data.model.ConnectionListItem
import com.belratec.rjdviewer.data.model.ConnectionOnlineStatus
import com.belratec.rjdviewer.databinding.ItemRecentConnectionBinding
import com.belratec.rjdviewer.util.ClientIdHelper

/**
 * Lista as conexões salvas e mostra o status online de cada uma.
 *
 * O clique na conexão salva já dispara a conexão; o toque longo aciona a remoção.
 */
class RecentConnectionAdapter(
    private val onConnect: (ConnectionListItem) -> Unit,
    private val onDelete: (ConnectionListItem) -> Unit
) : ListAdapter<ConnectionListItem, RecentConnectionAdapter.ViewHolder>(Diff) {

    /**
     * Declared inner so bind can call the adapter's onConnect and onDelete callbacks.
     */
    inner class ViewHolder(
        private val binding: ItemRecentConnectionBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ConnectionListItem) {
            val connection = item.connection

            binding.tvName.text = connection.name
            binding.tvDetails.text = ClientIdHelper.formatDisplay(connection.clientId)

            bindStatus(item.onlineStatus)

            // Listeners are set again on every bind, so a recycled holder always acts on the item
            // it is currently showing rather than an earlier one.
            binding.root.setOnClickListener {
                onConnect(item)
            }

            // Returning true consumes the long press, so the click listener does not also fire and
            // start a connection after a delete request.
            binding.root.setOnLongClickListener {
                onDelete(item)
                true
            }
        }

        private fun bindStatus(status: ConnectionOnlineStatus) {
            val context = binding.root.context
            // Used as an expression, this when must cover every enum value, so a new status will
            // not compile until it has its own triple here.
            val (dotRes, labelRes, textColorRes) = when (status) {
                ConnectionOnlineStatus.ONLINE -> Triple(
                    R.drawable.bg_status_dot_online,
                    R.string.connection_status_online,
                    R.color.status_online
                )
                ConnectionOnlineStatus.OFFLINE -> Triple(
                    R.drawable.bg_status_dot_offline,
                    R.string.connection_status_offline,
                    R.color.status_offline
                )
                ConnectionOnlineStatus.CHECKING -> Triple(
                    R.drawable.bg_status_dot_checking,
                    R.string.connection_status_checking,
                    R.color.status_checking
                )
                ConnectionOnlineStatus.UNKNOWN -> Triple(
                    R.drawable.bg_status_dot_unknown,
                    R.string.connection_status_unknown,
                    R.color.status_unknown
                )
            }

            binding.statusDot.setBackgroundResource(dotRes)

            // A bolinha já comunica online/offline. O texto aparece apenas quando o status é definitivo.
            // Assim a célula fica limpa enquanto verifica ou quando ainda não há status conhecido.
            val showStatusText = status == ConnectionOnlineStatus.ONLINE || status == ConnectionOnlineStatus.OFFLINE
            // Visibility is set on every bind because holders are recycled; a hidden label may
            // still hold an old text and color, but it is not shown.
            binding.tvStatus.isVisible = showStatusText
            if (showStatusText) {
                binding.tvStatus.setText(labelRes)
                binding.tvStatus.setTextColor(ContextCompat.getColor(context, textColorRes))
            }
            // The description is set for every status, including CHECKING and UNKNOWN, so screen
            // readers still get the label while the visible text is hidden.
            binding.statusDot.contentDescription = context.getString(labelRes)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemRecentConnectionBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Rows with the same connection id count as the same item, and any other inequality rebinds
     * that row in place instead of removing and inserting it.
     */
    private object Diff : DiffUtil.ItemCallback<ConnectionListItem>() {
        override fun areItemsTheSame(oldItem: ConnectionListItem, newItem: ConnectionListItem): Boolean =
            oldItem.connection.id == newItem.connection.id

        override fun areContentsTheSame(oldItem: ConnectionListItem, newItem: ConnectionListItem): Boolean =
            oldItem == newItem
    }
}
