package com.vallelix.ui.pinning

import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.controller.adapter.delegates.renderers.markdown.MarkDownShowMorePlugin
import com.vallelix.extensions.getInflater
import com.vallelix.ui.models.Message
import com.vallelix.usecase.StringProvider
import com.vallelix.util.DateUtil

import io.noties.markwon.Markwon

import nl.vallelix.vallelix.databinding.ViewPinnedMessagesContainerBinding

/**
 * The pinned messages of a timeline as one row that scrolls sideways, a pinned item at a time.
 * A tap on an item reports it with its index and the number of items; settling on another item
 * after a swipe reports that position; the pinner's more icon asks to unpin.
 */
class PinnedMessagesContainerDelegate(
    private val dateUtil: DateUtil,
    @Suppress("unused") private val stringProvider: StringProvider,
    private val onPinnedMessageClick: (Message, Int, Int) -> Unit,
    private val onPageSwipeRegistered: (Int, Int) -> Unit,
    private val onUnpinMessage: (Message) -> Unit,
    private val markwon: Markwon,
) : AdapterDelegate<PinnedItemsUiModel, PinnedMessagesContainerDelegate.ViewHolder> {

    /**
     * The pinned items cut their markdown with [MarkDownShowMorePlugin] (PinnedUpdateDelegate sets
     * its length on each bind), so they use a copy of [markwon] with that plugin; the shared
     * instance keeps rendering other bodies in full.
     */
    private var pinnedMarkwon: Markwon? = null

    /**
     * The view type is the model class's hash code. It stays the same for every instance, so all
     * PinnedItemsUiModel rows share one view type.
     */
    override fun getViewType() = PinnedItemsUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is PinnedItemsUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        // The copy is built once, with the first parent's context, and every later holder reuses
        // it. It takes all of markwon's plugins as they are, so the show-more plugin is the only
        // thing it adds.
        val pinned = pinnedMarkwon ?: Markwon.builderNoCore(context)
            .usePlugins(markwon.plugins)
            .usePlugin(MarkDownShowMorePlugin())
            .build()
            .also { pinnedMarkwon = it }
        return ViewHolder(ViewPinnedMessagesContainerBinding.inflate(context.getInflater(), parent, false), pinned)
    }

    override fun onBindViewHolder(item: PinnedItemsUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(binding: ViewPinnedMessagesContainerBinding, markwon: Markwon) :
        RecyclerView.ViewHolder(binding.root) {

        /** Set in bind; the listeners read it when called. */
        private lateinit var item: PinnedItemsUiModel
        private var lastPosition = 0
        private val recyclerView = binding.pinnedMessagesRecyclerView
        private val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        private val snapHelper = PagerSnapHelper()
        private val adapter = DelegatableAdapter().addDelegate(
            PinnedUpdateDelegate(
                dateUtil,
                { message ->
                    onPinnedMessageClick(message, item.pinnedMessages.indexOf(message), item.pinnedMessages.size)
                },
                onUnpinMessage,
                markwon,
            ),
        )

        init {
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            snapHelper.attachToRecyclerView(recyclerView)
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // This only acts once scrolling has stopped, so a swipe reports the item the
                    // snap helper settled on, not the items passed on the way.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                    // With nothing to snap to, such as an empty list, nothing is reported.
                    val position = snapHelper.findSnapView(layoutManager)?.let(layoutManager::getPosition) ?: return
                    // lastPosition starts at 0 and bind leaves it unchanged. So settling on the
                    // first item is not reported until another item has been reported.
                    if (position != lastPosition) {
                        lastPosition = position
                        onPageSwipeRegistered(position, item.pinnedMessages.size)
                    }
                }
            })
        }

        fun bind(item: PinnedItemsUiModel) {
            this.item = item
            adapter.setItems(item.pinnedMessages)
        }
    }
}
