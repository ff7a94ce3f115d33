/*
 * Shows stores as selectable chips in a RecyclerView. All holders share one piece of state,
 * selectedStoreId, which starts at StoreProfile.DEFAULT_STORE_ID. bind compares each store's id
 * against it to pick the border, background and text colors. Changing the selection rebinds every
 * chip, because the store list itself is unchanged.
 */
package com.belratec.rjdviewer.ui.login

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.data.model.StoreProfile
import com.belratec.rjdviewer.databinding.ItemStoreChipBinding

/**
 * Exibe a lista de lojas como chips.
 *
 * A store selecionada fica destacada com a cor primária do tema.
 */
class StoreChipAdapter(
    private val onSelect: (StoreProfile) -> Unit,
    private val onLongPress: (StoreProfile) -> Unit
) : ListAdapter<StoreProfile, StoreChipAdapter.ViewHolder>(Diff) {

    /**
     * Only a real change triggers a refresh, so setting the same id again does nothing. Changing
     * from id A to id B must restyle both the old and the new chip, which is why every row is
     * rebound.
     */
    var selectedStoreId: String = StoreProfile.DEFAULT_STORE_ID
        set(value) {
            val old = field
            field = value
            if (old != value) {
                // Atualiza todos pois precisa limpar a seleção do antigo
                notifyDataSetChanged()
            }
        }

    inner class ViewHolder(
        private val binding: ItemStoreChipBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(store: StoreProfile) {
            // The selection is read at bind time, so chips only restyle when they are rebound,
            // which the setter's notifyDataSetChanged forces.
            val isSelected = store.id == selectedStoreId
            val ctx = binding.root.context

            binding.tvStoreName.text = store.name

            // Estilo do chip conforme seleção
            binding.root.apply {
                // The stroke color is always applied, but a width of 0 hides it on chips that are
                // not selected.
                strokeWidth = if (isSelected) 2 else 0
                strokeColor = ContextCompat.getColor(ctx, R.color.rj_blue)
                setCardBackgroundColor(
                    if (isSelected) ContextCompat.getColor(ctx, R.color.rj_primary_container)
                    else ContextCompat.getColor(ctx, R.color.surface_card)
                )
            }

            binding.tvStoreName.setTextColor(
                if (isSelected) ContextCompat.getColor(ctx, R.color.rj_primary)
                else ContextCompat.getColor(ctx, R.color.text_primary)
            )

            binding.root.setOnClickListener { onSelect(store) }
            // Returning true consumes the long press, so onSelect is not also called for the same
            // gesture.
            binding.root.setOnLongClickListener {
                onLongPress(store)
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemStoreChipBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Selection is adapter state and not part of StoreProfile, so this comparison never notices a
     * selection change on its own.
     */
    private object Diff : DiffUtil.ItemCallback<StoreProfile>() {
        override fun areItemsTheSame(oldItem: StoreProfile, newItem: StoreProfile) =
            oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: StoreProfile, newItem: StoreProfile) =
            oldItem == newItem
    }
}
