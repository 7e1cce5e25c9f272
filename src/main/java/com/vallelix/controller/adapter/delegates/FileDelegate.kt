/*
 * Draws FileUiModel rows in a DelegatableAdapter list, choosing the icon and whether the options
 * button shows from whether the item is a folder. Each bind sets the name and icon and sets both
 * click listeners again for the current item, so a recycled holder never reports the item it
 * showed before.
 */
package com.vallelix.controller.adapter.delegates

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.ui.models.FileUiModel
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ItemFileBinding

/** A folder or file row: a tap opens it, a file's options button shows its options. */
class FileDelegate(
    private val onClick: (FileUiModel) -> Unit,
    private val onOptionsClick: (FileUiModel) -> Unit,
) : AdapterDelegate<FileUiModel, FileDelegate.ViewHolder> {

    class ViewHolder(val binding: ItemFileBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getViewType() = FileUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is FileUiModel

    override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(ItemFileBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(item: FileUiModel, holder: ViewHolder) = with(holder.binding) {
        fileNameTextView.text = item.title
        fileIconImageView.setImageResource(if (item.isFolder) R.drawable.ic_folder else R.drawable.ic_attach)
        // Folders get no options button; its listener is still set below but cannot be tapped
        // while the button is hidden.
        fileOptionsButton.isVisible = !item.isFolder
        fileOptionsButton.setOnClickListener { onOptionsClick(item) }
        root.setOnClickListener { onClick(item) }
    }
}
