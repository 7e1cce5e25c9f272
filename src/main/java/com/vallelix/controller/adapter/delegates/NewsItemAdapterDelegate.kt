/*
 * Renders the regular news tiles of a list. The delegate takes every news item after position 0,
 * plus a scheduled news item at position 0, which the header delegate does not claim. It inflates
 * the list tile binding and passes each item to NewsViewHolder.bind. Binding converts the item to
 * an acknowledgeable model once and shares it between the optional acknowledgement label and the
 * title, whose line budget shrinks by one for each label shown. The holder keeps the bound item so
 * a click can reach OnNewsClicked, except for duplicated items.
 */
package com.vallelix.controller.adapter.delegates

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.renderers.AckNewsLabelRenderer
import com.vallelix.extensions.beautify
import com.vallelix.extensions.setVisible
import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.NewsModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.ui.models.Acknowledgeable
import com.vallelix.ui.models.mappers.toAcknowledgeableUiModel
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ViewNewsListItemTileBinding

class NewsItemAdapterDelegate(
    private val listener: OnNewsClicked,
    @ColorInt private val unreadMarkerColor: Int,
    private val featureToggleModel: FeatureToggleModel
) : AdapterDelegate<NewsModel, NewsItemAdapterDelegate.NewsViewHolder> {

    /**
     * The hash of this class object differs from the header delegate's, which lets the adapter
     * tell the two tile layouts apart.
     */
    override fun getViewType(): Int = NewsItemAdapterDelegate::class.java.hashCode()

    /**
     * Past position 0, status does not matter as long as the type is NEWS. At position 0 only
     * SCHEDULED qualifies. For example, a published item at index 0 goes to the header, while the
     * same item at index 3 comes here.
     */
    override fun isForViewType(item: Any, position: Int): Boolean {
        return (position != 0 && item is NewsModel && item.type == MessageModel.Type.NEWS) ||
            (position == 0 && item is NewsModel && item.status == HasStatusModel.Status.SCHEDULED && item.type == MessageModel.Type.NEWS)
    }

    override fun onCreateViewHolder(parent: ViewGroup): NewsViewHolder {
        val binding = ViewNewsListItemTileBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )

        return NewsViewHolder(binding, unreadMarkerColor, listener, featureToggleModel)
    }

    override fun onBindViewHolder(item: NewsModel, holder: NewsViewHolder) = holder.bind(item)

    interface OnNewsClicked {
        fun onNewsItemClicked(newsItem: NewsModel)
    }

    class NewsViewHolder(
        private val viewBinding: ViewNewsListItemTileBinding,
        @ColorInt private val unreadMarkerColor: Int,
        private val listener: OnNewsClicked,
        private val featureToggleModel: FeatureToggleModel
    ) : RecyclerView.ViewHolder(viewBinding.root), View.OnClickListener {
        /**
         * This renderer, like the header one, uses the label layout and text view but also passes
         * true as its third argument.
         */
        private val ackNewsLabelRenderer = viewBinding.let {
            AckNewsLabelRenderer(it.ackNewsLabelLayout, it.ackNewsTextView, true)
        }

        private var item: NewsModel? = null
        private val newsCoverImageView: ImageView = viewBinding.newsCoverImageView
        private val newsTitleTextView: TextView = viewBinding.newsTitleTextView
        private val processingTextView: TextView = viewBinding.processingTextView.root

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(item: NewsModel) {
            this.item = item

            // The model is computed even when the toggle is off, because renderTitle still needs
            // its isAcknowledgeable flag.
            val uiModel = item.toAcknowledgeableUiModel()
            if (featureToggleModel.acknowledgeableNews) {
                renderAckNews(uiModel)
            }

            renderTitle(item, uiModel)

            renderScheduledDate(item)

            GlideApp.with(itemView)
                .load(item.headerImage)
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.broken_image)
                .centerCrop()
                .into(newsCoverImageView)

            // The read state is exposed through the selected state, so a state-aware background
            // can tell read tiles from unread ones.
            itemView.isSelected = item.isRead
            // LIGHTEN blends the unread marker colour into the tile background on every bind.
            itemView.background.setColorFilter(unreadMarkerColor, PorterDuff.Mode.LIGHTEN)

            // The processing label appears only for DUPLICATED items, matching the click guard in
            // onClick.
            processingTextView.setVisible(item.status == HasStatusModel.Status.DUPLICATED)
        }

        private fun renderTitle(model: NewsModel, acknowledgeable: Acknowledgeable) {
            // Counts how many labels sit above the title: the scheduled date and the
            // acknowledgement label, each counted once when true.
            val numLabelsShown = listOf(model.status == HasStatusModel.Status.SCHEDULED, acknowledgeable.isAcknowledgeable).count { it }

            // The title gets 3 lines minus one per label. A scheduled, acknowledgeable item gets 3
            // − 2 = 1 line, and a plain item gets 3. The acknowledgement flag counts even when the
            // feature toggle keeps that label hidden.
            val maxNumTitleLines = 3 - numLabelsShown

            newsTitleTextView.maxLines = maxNumTitleLines
            newsTitleTextView.text = model.title
        }

        private fun renderScheduledDate(model: NewsModel) {
            if (model.status == HasStatusModel.Status.SCHEDULED) {
                // If publishAt is null, the text becomes null while the view stays visible, so the
                // date area shows empty.
                viewBinding.newsScheduledDateTextView
                    .text = model.publishAt?.toInstant()?.let { it.beautify(itemView.context, true) }
                viewBinding.newsScheduledDateTextView.setVisible(true)
            } else {
                // Clearing and hiding the date here keeps a recycled holder from showing a
                // previous item's schedule.
                viewBinding.newsScheduledDateTextView.text = null
                viewBinding.newsScheduledDateTextView.setVisible(false)
            }
        }

        private fun renderAckNews(acknowledgeable: Acknowledgeable) {
            ackNewsLabelRenderer.render(acknowledgeable)
        }

        /**
         * Does nothing before the first bind or for DUPLICATED items. Every other bound item is
         * passed to the listener.
         */
        override fun onClick(v: View) {
            item?.let {
                if (it.status != HasStatusModel.Status.DUPLICATED) {
                    listener.onNewsItemClicked(it)
                }
            }
        }
    }
}
