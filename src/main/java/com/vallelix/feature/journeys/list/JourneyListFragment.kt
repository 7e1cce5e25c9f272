/*
 * Shows one list of journeys as cards and pages through it. The view model fetches pages into the
 * repository, and each state it emits redraws the list, sets the next page and tells
 * LoadMoreListener whether to ask for more. The failed flag is set by an error and cleared by each
 * fetch; it keeps a failed fetch from counting as loading. Each state also goes to the activity's
 * JourneyOverviewViewModel. The click callbacks are set only in invoke, so a fragment recreated by
 * the system has the default callbacks.
 */
package com.vallelix.feature.journeys.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflater
import com.vallelix.feature.journeys.FetchAndStoreJourneysUseCase.Companion.PAGE_SIZE
import com.vallelix.feature.journeys.Journey
import com.vallelix.feature.journeys.JourneyActivity
import com.vallelix.feature.journeys.JourneysRepository
import com.vallelix.feature.journeys.overview.JourneyOverviewViewModel
import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.argument
import com.vallelix.util.argumentOrNull
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlin.math.roundToInt
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentJourneyListBinding
import nl.vallelix.vallelix.databinding.ItemJourneyCardBinding

/**
 * The user's journeys of one status as cards, a page at a time; a card opens its journey. It tells
 * the screen around it (the activity's [JourneyOverviewViewModel]) whether it loads, is empty or failed.
 */
class JourneyListFragment : Fragment(), Observer<JourneyListState> {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private val binding by ViewBindingDelegate(FragmentJourneyListBinding::inflate)
    private val adapter by ViewLifecycleAwareDelegate { DelegatableAdapter().addDelegate(JourneyCardAdapterDelegate()) }
    private var filter: JourneyStatus? by argumentOrNull()
    private var order: JourneysRepository.Order by argument()
    /**
     * Runs before onCardClick on each card tap.
     */
    private var onCardClickAnalytics: () -> Unit = {}
    /**
     * Default action: tells the parent fragment, if it implements JourneyCardClickListener.
     */
    private var onCardClick: () -> Unit = { (parentFragment as? JourneyCardClickListener)?.onCardClicked() }
    private lateinit var viewModel: JourneyListViewModel
    private lateinit var overviewViewModel: JourneyOverviewViewModel
    private var loadMoreListener: LoadMoreListener? = null
    /**
     * The page the load-more listener requests next; it is recomputed from the list size on each
     * state that is not loading.
     */
    private var nextPage = 0
    /** The last fetch failed: the list no longer counts as loading (its state keeps the flag). */
    private var failed = false

    interface JourneyCardClickListener {
        fun onCardClicked()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelsFactory)[JourneyListViewModel::class.java]
        overviewViewModel = ViewModelProvider(requireActivity(), viewModelsFactory)[JourneyOverviewViewModel::class.java]
        // The listener calls fetch(nextPage), and onChanged keeps its loading and hasMore flags up
        // to date.
        val listener = LoadMoreListener(adapter) { fetch(nextPage) }
        loadMoreListener = listener
        binding.listJourneys.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@JourneyListFragment.adapter
            addOnScrollListener(listener)
        }
        viewModel.observeUiState(viewLifecycleOwner, this)
        // Subscribes to the list for the current filter and loads its first page.
        updateFilter(filter)
    }

    override fun onChanged(value: JourneyListState) {
        val error = value.error.get(value)
        // Only set here and only cleared by fetch, so it holds through later states until the next
        // fetch.
        if (error != null) failed = true
        adapter.setItemsWithDiffs(value.journeys, CommonDiffUtilCallback(adapter.items, value.journeys))
        // Kept while loading; otherwise the count is rounded up to whole pages. With PAGE_SIZE 5,
        // 12 journeys give (12 + 4) / 5 = 3, so the next request is page 3, counting from 0.
        nextPage = if (value.isLoading) nextPage else (value.journeys.size + PAGE_SIZE - 1) / PAGE_SIZE
        loadMoreListener?.apply {
            // After a failure the listener sees neither loading nor more pages, so only loadData
            // or updateFilter starts fetching again.
            loading = value.isLoading && !failed
            hasMore = value.hasMore && !failed
        }
        // A failed fetch reports not loading; the overview counts an empty list with an error as
        // failed, not empty.
        overviewViewModel.update(value.isLoading && !failed, value.journeys.isEmpty(), error)
    }

    /** Shows the journeys of [filter] (all when null), from their first page. */
    fun updateFilter(filter: JourneyStatus?) {
        this.filter = filter
        // Subscribes before fetching, so the states follow this filter's list when its first page
        // lands.
        viewModel.subscribeToData(filter, order)
        loadData()
    }

    /** Loads the first page again. */
    fun loadData() {
        // Resets paging; page 0 also makes the repository start the list anew.
        nextPage = 0
        fetch(0)
    }

    private fun fetch(page: Int) {
        // Clears the failure so the coming states count as loading again.
        failed = false
        viewModel.fetchJourneys(page, filter, order)
    }

    private inner class JourneyCardAdapterDelegate : AdapterDelegate<Journey, CardViewHolder> {
        /**
         * The view type is the hash of this delegate's class.
         */
        override fun getViewType(): Int = javaClass.hashCode()

        override fun isForViewType(item: Any, position: Int): Boolean = item is Journey

        override fun onCreateViewHolder(parent: ViewGroup): CardViewHolder =
            CardViewHolder(ItemJourneyCardBinding.inflate(parent.context.inflater, parent, false))

        override fun onBindViewHolder(item: Journey, viewHolder: CardViewHolder) {
            with(viewHolder.binding) {
                textTitle.text = item.title
                labelNew.isVisible = item.isNew
                // Progress from 0 to 1 becomes a whole percent, e.g. 2 of 3 steps done gives
                // 0.667, shown as 67.
                textProgress.text = getString(R.string.JOURNEYS_PROGRESS, (item.progress * 100).roundToInt())
                // Runs both callbacks, then opens the journey in JourneyActivity.
                root.setOnClickListener {
                    onCardClickAnalytics()
                    onCardClick()
                    startActivity(JourneyActivity.getStartIntent(requireContext(), item.eid))
                }
            }
        }
    }

    private class CardViewHolder(val binding: ItemJourneyCardBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        /**
         * The way to build this fragment, since only it sets the filter, the order and the
         * callbacks.
         */
        operator fun invoke(
            filter: JourneyStatus?,
            order: JourneysRepository.Order,
            onCardClickAnalytics: () -> Unit,
            onCardClick: () -> Unit
        ) = JourneyListFragment().apply {
            this.filter = filter
            this.order = order
            this.onCardClickAnalytics = onCardClickAnalytics
            this.onCardClick = onCardClick
        }
    }
}
