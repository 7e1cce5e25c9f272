/*
 * Renders the first news tile of a list as a large header. The delegate claims position 0 when it
 * holds a published, draft or duplicated news item, inflates the header tile binding and passes
 * each item to NewsViewHolder.bind. The holder keeps the bound item so that a click can forward it
 * to OnNewsClicked. It fills in the cover image, title, unread marker and processing label, and
 * draws the acknowledgement label only when the feature toggle allows it.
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
import com.vallelix.extensions.setVisible
import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.NewsModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.ui.models.Acknowledgeable
import com.vallelix.ui.models.mappers.toAcknowledgeableUiModel
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ViewNewsListHeaderTileBinding

class NewsHeaderAdapterDelegate(
    private val listener: OnNewsClicked,
    @ColorInt private val unreadMarkerColor: Int,
    private val featureToggleModel: FeatureToggleModel
) : AdapterDelegate<NewsModel, NewsHeaderAdapterDelegate.NewsViewHolder> {

    /**
     * The view type is the hash code of this delegate's class object, so it stays fixed for the
     * life of the process and is tied to this class, not to any instance.
     */
    override fun getViewType(): Int = NewsHeaderAdapterDelegate::class.java.hashCode()

    /**
     * Matches only the item at position 0 whose status is PUBLISHED, DRAFT or DUPLICATED and whose
     * type is NEWS. A SCHEDULED item at position 0 falls to NewsItemAdapterDelegate instead.
     */
    override fun isForViewType(item: Any, position: Int): Boolean {
        return position == 0 && item is NewsModel && (item.status == HasStatusModel.Status.PUBLISHED || item.status == HasStatusModel.Status.DRAFT || item.status == HasStatusModel.Status.DUPLICATED) &&
            item.type == MessageModel.Type.NEWS
    }

    override fun onCreateViewHolder(parent: ViewGroup): NewsViewHolder {
        val binding = ViewNewsListHeaderTileBinding.inflate(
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
        itemViewBinding: ViewNewsListHeaderTileBinding,
        @ColorInt private val unreadMarkerColor: Int,
        private val listener: OnNewsClicked,
        private val featureToggleModel: FeatureToggleModel
    ) : RecyclerView.ViewHolder(itemViewBinding.root), View.OnClickListener {
        /**
         * The renderer is built once per holder from the binding's acknowledgement label layout
         * and the text view of the included ack view, then reused on every bind.
         */
        private val ackNewsLabelRenderer = itemViewBinding.ackNewsLabelLayout.let { ackNewsRootView ->
            AckNewsLabelRenderer(ackNewsRootView, itemViewBinding.newsAckInclude.ackNewsTextView)
        }

        /**
         * Stays null until the first bind, and onClick does nothing while it is null.
         */
        private var item: NewsModel? = null
        private val newsCoverImageView: ImageView = itemView.findViewById(R.id.newsCoverImageView)
        private val newsTitleTextView: TextView = itemView.findViewById(R.id.newsTitleTextView)
        private val unreadIndicatorTextView: View = itemView.findViewById(R.id.unreadIndicatorTextView)
        private val processingTextView: TextView = itemView.findViewById(R.id.processingTextView)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(item: NewsModel) {
            this.item = item

            // When the toggle is off, the renderer is not called at all, so the label keeps
            // whatever state its views already had.
            if (featureToggleModel.acknowledgeableNews) {
                renderAckNews(item.toAcknowledgeableUiModel())
            }

            GlideApp.with(itemView)
                .load(item.headerImage)
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.broken_image)
                .centerCrop()
                .into(newsCoverImageView)

            newsTitleTextView.text = item.title
            // Read items hide the unread marker entirely (GONE, not INVISIBLE), so it takes no
            // layout space.
            unreadIndicatorTextView.visibility = when {
                item.isRead -> View.GONE
                else -> View.VISIBLE
            }
            // SRC_ATOP tints the marker's background drawable with the colour passed to the
            // delegate. This is reapplied on every bind, even when the marker is hidden.
            unreadIndicatorTextView.background.setColorFilter(unreadMarkerColor, PorterDuff.Mode.SRC_ATOP)

            // The processing label shows only for DUPLICATED items, which are also the ones
            // onClick ignores.
            processingTextView.setVisible(item.status == HasStatusModel.Status.DUPLICATED)
        }

        private fun renderAckNews(acknowledgeable: Acknowledgeable) {
            ackNewsLabelRenderer.render(acknowledgeable)
        }

        override fun onClick(v: View) {
            item?.let {
                // Duplicated items render but do not react to taps, so the listener never receives
                // them.
                if (it.status != HasStatusModel.Status.DUPLICATED) {
                    listener.onNewsItemClicked(it)
                }
            }
        }
    }
}
