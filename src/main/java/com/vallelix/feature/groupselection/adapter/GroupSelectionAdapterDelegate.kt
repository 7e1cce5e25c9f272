/*
 * Renders GroupSelectionUiModel items in a RecyclerView list through the shared adapter delegate
 * contract. The adapter checks isForViewType, inflates a holder via onCreateViewHolder, then calls
 * onBindViewHolder for each item. Each holder keeps its latest bound model, so clicks report that
 * model, but only while it is enabled. The avatar shows an image from a URL, else the avatar text,
 * else a grey circle.
 */
package com.vallelix.feature.groupselection.adapter

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.inflater
import com.vallelix.ui.models.GroupSelectionUiModel
import com.vallelix.util.NetworkColors
import com.vallelix.util.TypefaceUtils
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ItemSelectGroupBinding

class GroupSelectionAdapterDelegate(
    private val onItemClick: (GroupSelectionUiModel) -> Unit,
) : AdapterDelegate<GroupSelectionUiModel, GroupSelectionAdapterDelegate.ViewHolder> {

    override fun getViewType(): Int {
        // Hashing the delegate class gives every instance the same view type id, so holders are
        // shared between instances within one run.
        return GroupSelectionAdapterDelegate::class.java.hashCode()
    }

    override fun isForViewType(item: Any, position: Int): Boolean {
        return item is GroupSelectionUiModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        val binding = ItemSelectGroupBinding.inflate(context.inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(item: GroupSelectionUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(private val viewBinding: ItemSelectGroupBinding) :
        RecyclerView.ViewHolder(viewBinding.root) {

        /**
         * Set by bind; a click before the first bind would throw because the property is still
         * uninitialised.
         */
        private lateinit var group: GroupSelectionUiModel

        init {
            viewBinding.root.setOnClickListener {
                if (group.enabled) {
                    onItemClick(group)
                }
            }
            // Font and background tint do not depend on the item, so they are applied once per
            // holder rather than on every bind.
            viewBinding.textAvatar.setTypeface(TypefaceUtils.getTypefaceAwesome(itemView.context))
            (viewBinding.textAvatar.background as GradientDrawable).setColor(NetworkColors.getInstance().toolbarBgColor)
        }

        fun bind(group: GroupSelectionUiModel) {
            this.group = group
            // Disabled groups are drawn at half opacity and ignore clicks.
            viewBinding.root.alpha = if (group.enabled) 1f else 0.5f
            val avatarUrl = group.avatarUrl

            // Each branch sets the visibility of both avatar views because holders are recycled
            // and may still show the previous item's avatar.
            if (!avatarUrl.isNullOrEmpty()) {
                viewBinding.textAvatar.visibility = View.GONE
                viewBinding.imgAvatar.visibility = View.VISIBLE
                GlideApp.with(itemView)
                    .load(group.avatarUrl)
                    .placeholder(R.drawable.grey_circle)
                    .circleCrop()
                    .into(viewBinding.imgAvatar)
            } else if (!group.avatarText.isNullOrEmpty()) {
                viewBinding.imgAvatar.visibility = View.GONE
                viewBinding.textAvatar.visibility = View.VISIBLE
                viewBinding.textAvatar.text = group.avatarText
            } else {
                viewBinding.textAvatar.visibility = View.GONE
                viewBinding.imgAvatar.visibility = View.VISIBLE
                GlideApp.with(itemView)
                    .load(R.drawable.grey_circle)
                    .circleCrop()
                    .into(viewBinding.imgAvatar)
            }

            viewBinding.textMainText.text = group.name

            // Only null hides the subtitle; an empty description keeps the view visible with no
            // text.
            if (group.description != null) {
                viewBinding.textSubText.visibility = View.VISIBLE
                viewBinding.textSubText.text = group.description
            } else {
                viewBinding.textSubText.visibility = View.GONE
            }

            ViewUtils.setVisible(viewBinding.imgNext, group.hasChildren)
            viewBinding.selectedImageView.visibility =
                if (group.isSelected) View.VISIBLE else View.GONE
        }
    }
}
