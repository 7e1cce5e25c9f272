/*
 * Shows global search results in a RecyclerView and redraws the screen from each state emitted by
 * an activity-scoped view model. onViewCreated builds an adapter of delegates whose tap callbacks
 * log analytics events and forward to the view model. It then loads and subscribes with the stored
 * network id and registers this fragment as the state observer. Every state emission diffs the
 * list and rebuilds the filter chips for RESULT states. It also runs any requested scroll,
 * snackbar or permission prompt and shows one of the error, initial, empty or results layouts.
 */
package com.vallelix.feature.search.global.results

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.setUpAnimationLoopingAtEnd
import com.vallelix.extensions.setVisible
import com.vallelix.extensions.tintBackgroundColor
import com.vallelix.extensions.tintTextColor
import com.vallelix.feature.search.global.FilterPillUiModel
import com.vallelix.feature.search.global.SearchScrollContext
import com.vallelix.feature.search.global.SearchTitleSectionUiModel
import com.vallelix.feature.search.global.SearchUiModel
import com.vallelix.feature.search.global.adapter.GlobalSearchDiffUtilCallback
import com.vallelix.feature.search.global.adapter.GlobalSearchFeedbackDelegate
import com.vallelix.feature.search.global.adapter.GlobalSearchItemDelegate
import com.vallelix.feature.search.global.adapter.GlobalSearchShowAllDelegate
import com.vallelix.feature.search.global.adapter.GlobalSearchTitleSectionDelegate
import com.vallelix.feature.search.global.adapter.SearchSuggestionItemDelegate
import com.vallelix.feature.search.global.adapter.SearchSuggestionQueryHeaderDelegate
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentGlobalSearchResultsBinding

/**
 * Implements Observer so the fragment can pass itself to observeUiState; onChanged runs once per
 * emitted state.
 */
class GlobalSearchResultsFragment : Fragment(), Observer<GlobalSearchResultsState> {

    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Fetched from the activity's ViewModelProvider, so it outlives this fragment's view and is
     * shared with anything else using the same activity scope.
     */
    private lateinit var viewModel: GlobalSearchResultsViewModel
    private lateinit var resultAdapter: DelegatableAdapter
    private lateinit var layoutManager: LinearLayoutManager

    // Places the scrolled-to item at the top of the list
    private val smoothScroller by lazy {
        object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
    }

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper
    /**
     * Read once in onViewCreated and reused for every load, subscribe and navigation call.
     */
    private lateinit var networkEid: String

    private val binding by ViewBindingDelegate(FragmentGlobalSearchResultsBinding::inflate)
    private val horizontalProgressBar: ProgressBar get() = binding.horizontalProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Injection must come before the storage read below, otherwise the lateinit
        // sharedStorageUtils would throw when accessed.
        AndroidSupportInjection.inject(this)
        super.onViewCreated(view, savedInstanceState)

        // The !! throws a NullPointerException when no network id is stored, so the screen cannot
        // start without one.
        networkEid = sharedStorageUtils.networkEid!!

        layoutManager = LinearLayoutManager(context)

        binding.searchResultsRecyclerView.layoutManager = layoutManager
        // Each delegate draws one kind of item. The callbacks read viewModel, which is assigned
        // further down, but they only run on later taps, after that assignment.
        resultAdapter = DelegatableAdapter().apply {
            addDelegate(GlobalSearchFeedbackDelegate {
                viewModel.navigateToFeedback()
            })
            // Logs the suggestion type and its adapter position as a string rank, then opens the
            // detail with the current network id.
            addDelegate(SearchSuggestionItemDelegate { model, position ->
                val event = Event.SimpleEvent(
                    "Click on a suggestion",
                    mapOf(
                        "Suggestion type" to model.searchItemType.toOriginalName(),
                        "Suggestion rank" to position.toString(),
                    )
                )
                analyticsWrapper.logEvent(event)
                viewModel.navigateToDetail(model, networkEid)
            })
            // it is the query text; it is logged as the keywords and then submitted as a new
            // search.
            addDelegate(SearchSuggestionQueryHeaderDelegate {
                val event = Event.SimpleEvent(
                    "Execute search",
                    mapOf(
                        "Query keywords" to it
                    )
                )
                analyticsWrapper.logEvent(event)
                viewModel.submitQuery(it)
            })
            addDelegate(GlobalSearchTitleSectionDelegate())
            addDelegate(GlobalSearchItemDelegate { model, position ->
                val event = Event.SimpleEvent(
                    "Go to a search result",
                    mapOf(
                        "Result rank in list" to position.toString(),
                        "Result/Content EID" to model.targetEid
                    )
                )
                analyticsWrapper.logEvent(event)
                viewModel.navigateToDetail(model, networkEid)
            })
            addDelegate(GlobalSearchShowAllDelegate { type ->
                viewModel.navigateToDrilldown(type)
            })
        }
        binding.searchResultsRecyclerView.itemAnimator = DefaultItemAnimator()
        binding.searchResultsRecyclerView.adapter = resultAdapter

        // Retry only calls load again with the same network id; the subscription made below is not
        // repeated.
        binding.layoutError.errorTryAgainButton.setOnClickListener {
            viewModel.load(networkEid)
        }

        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)
            .get(GlobalSearchResultsViewModel::class.java)

        // Order is load, then subscribe, then observe. Observing with viewLifecycleOwner stops
        // updates once the view is destroyed.
        viewModel.load(networkEid)
        viewModel.subscribe(networkEid)
        viewModel.observeUiState(viewLifecycleOwner, this)
    }

    override fun onChanged(state: GlobalSearchResultsState) {
        setVisible(horizontalProgressBar, state.isLoading)
        // The diff compares the adapter's current items with the new result list before they are
        // replaced. The cast assumes every adapter item is a SearchUiModel or null.
        resultAdapter.setItemsWithDiffs(
            state.searchResults.result,
            GlobalSearchDiffUtilCallback(resultAdapter.items as List<SearchUiModel?>, state.searchResults.result)
        )

        // Chips are rebuilt only for RESULT states. Other types just hide the scroll row, leaving
        // the last chips inside it.
        if (state.searchResults.type == GlobalSearchResultsState.Results.Type.RESULT) {
            setChips(state.filterPills)
            setVisible(binding.filtersHorizontalScrollView, state.filterPills.isNotEmpty())
        } else {
            setVisible(binding.filtersHorizontalScrollView, false)
        }

        // A null value means no scroll was requested in this emission.
        val scrollToSearchTitle = state.scrollToSearchResult.get(state)
        if (scrollToSearchTitle != null) {
            scrollToSearchTitle(scrollToSearchTitle)
        }

        when {
            // Branch order sets precedence. If error and isEmptyContent are both set, only the
            // error layout shows. isInitialScreen wins over isEmptyContent.
            state.error != null -> {
                Logger.reportWarning(TAG, throwable = state.error)
                binding.layoutError.errorLinearLayout.visibility = VISIBLE
                binding.searchResultsEmptyLayout.visibility = INVISIBLE
                binding.searchResultsRecyclerView.visibility = INVISIBLE
                binding.initialInfoFrameLayout.visibility = INVISIBLE
                stopEmptySearchAnimation()
            }
            state.isInitialScreen -> {
                binding.layoutError.errorLinearLayout.visibility = INVISIBLE
                binding.searchResultsEmptyLayout.visibility = INVISIBLE
                binding.searchResultsRecyclerView.visibility = INVISIBLE
                binding.initialInfoFrameLayout.visibility = VISIBLE
                stopEmptySearchAnimation()
            }
            // Both the empty layout and the recycler stay visible here, so any rows still in the
            // list are drawn along with the empty animation.
            state.isEmptyContent -> {
                binding.layoutError.errorLinearLayout.visibility = INVISIBLE
                binding.searchResultsEmptyLayout.visibility = VISIBLE
                binding.searchResultsRecyclerView.visibility = VISIBLE
                binding.initialInfoFrameLayout.visibility = INVISIBLE
                playEmptySearchAnimation()
            }
            else -> {
                binding.layoutError.errorLinearLayout.visibility = INVISIBLE
                binding.searchResultsEmptyLayout.visibility = INVISIBLE
                binding.searchResultsRecyclerView.visibility = VISIBLE
                binding.initialInfoFrameLayout.visibility = INVISIBLE
                stopEmptySearchAnimation()
            }
        }

        // A non-null message is shown as a short snackbar anchored to the activity.
        val showSnackbar = state.showSnackbar.get(state)
        if (showSnackbar != null) {
            makeSnackbar(requireActivity(), showSnackbar, Snackbar.LENGTH_SHORT).show()
        }

        // Only a non-null request triggers the storage permission check.
        state.requestStoragePermission.get(state)?.let {
            PermissionUtil.ensureStoragePermission(requireActivity())
        }
    }

    /**
     * Picks position 0 when the context asks for the top. Otherwise it picks the index of the
     * first title section whose type matches. For example, with items [header, title A, item,
     * title B] and type B, the target is 3. When no title matches, firstOrNull gives null and
     * indexOf returns -1.
     */
    private fun scrollToSearchTitle(searchScrollContext: SearchScrollContext) {
        val scrollToTop = searchScrollContext.shouldScrollToTop()
        val position = if (scrollToTop) {
            0
        } else {
            val list = resultAdapter.items as List<SearchUiModel>
            val scrollToModel = list.firstOrNull { model ->
                model is SearchTitleSectionUiModel && model.type == searchScrollContext.type
            }
            list.indexOf(scrollToModel)
        }

        // A -1 index means no matching title, so no scroll starts.
        if (position != -1) {
            // The same lazy scroller instance is reused, with its target reset before each start.
            smoothScroller.targetPosition = position
            layoutManager.startSmoothScroll(smoothScroller)
        }
    }

    /**
     * The early return keeps repeated empty states from restarting the animation from its first
     * frame.
     */
    private fun playEmptySearchAnimation() {
        val isAnimating = binding.emptySearchLottieAnimationView.isAnimating
        if (isAnimating) return

        setUpAnimationLoopingAtEnd(binding.emptySearchLottieAnimationView)
        binding.emptySearchLottieAnimationView.playAnimation()
    }

    /**
     * Called for every non-empty state, whether or not the animation is running.
     */
    private fun stopEmptySearchAnimation() {
        binding.emptySearchLottieAnimationView.cancelAnimation()
    }

    /**
     * Reads the FilterPillUiModel back from the tag of the chip with the checked id, sends it to
     * the view model, and logs the pill's type and the chip's child index as its rank.
     */
    private val filterCheckListener = ChipGroup.OnCheckedChangeListener { chipGroup, id ->
        val chip = chipGroup.findViewById<Chip>(id)
        val filterPill = chip.tag as FilterPillUiModel
        viewModel.selectFilter(filterPill)

        val event = Event.SimpleEvent(
            "Selected filter",
            mapOf(
                "Filter name" to filterPill.type?.toOriginalName(),
                "Filter rank" to chipGroup.indexOfChild(chip).toString()
            )
        )
        analyticsWrapper.logEvent(event)
    }

    /**
     * Builds a checkable chip with 13sp text and no chip, close or check icons. Text and
     * background colors come from the tint helpers, with fixed greys and the network's toolbar
     * colors. The generated id is what ChipGroup.check and the check listener use to find the
     * chip.
     */
    private fun getStyledChipWithText(text: String): Chip = Chip(context).apply {
        id = View.generateViewId()
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        tintTextColor(
            context.getColorCompat(R.color.grey_680_chip_foreground),
            NetworkColors.instance.toolbarFgColor
        )
        rippleColor = ColorStateList.valueOf(context.getColorCompat(R.color.grey_300))
        isCheckable = true
        isChipIconVisible = false
        isCloseIconVisible = false
        isCheckedIconVisible = false
        isChecked = false
        tintBackgroundColor(
            context.getColorCompat(R.color.white_smoke),
            NetworkColors.instance.toolbarBgColor
        )
    }

    private fun setChips(filters: List<FilterPillUiModel>) {
        // Chips are recreated from the given list on each RESULT state; only the type of the
        // checked filter carries over. Each chip carries its FilterPillUiModel in its tag, and
        // the check listener reads it back from there.
        val previousType = binding.filtersChipGroup
            .findViewById<Chip>(binding.filtersChipGroup.checkedChipId)
            ?.let { (it.tag as FilterPillUiModel).type }
        // Old chips are dropped before the new list is added, so the group always mirrors filters
        // in order.
        binding.filtersChipGroup.removeAllViews()
        filters.forEach { filterPill ->
            val newChip = getStyledChipWithText(filterPill.text).apply {
                tag = filterPill
            }
            binding.filtersChipGroup.addView(newChip)
        }

        if (binding.filtersChipGroup.childCount != 0) {
            // Every call rebuilds the chips and re-selects the previously checked filter type, or
            // the first chip when that type is absent. The listener is detached
            // first so this programmatic check does not reach viewModel.selectFilter or log a
            // "Selected filter" event. It is reattached afterwards so only user taps are reported.
            val selectedIndex = filters.indexOfFirst { previousType != null && it.type == previousType }
            // With filters [A, B, C] and previousType B, selectedIndex is 1 and the second chip is
            // checked. When previousType is null or absent, indexOfFirst gives -1, and
            // coerceAtLeast(0) turns that into the first chip.
            val initialId = binding.filtersChipGroup[selectedIndex.coerceAtLeast(0)].id
            binding.filtersChipGroup.setOnCheckedChangeListener(null)
            binding.filtersChipGroup.check(initialId)
            binding.filtersChipGroup.setOnCheckedChangeListener(filterCheckListener)
            // Each rebuild scrolls the pill row back to its start, even when the checked chip sits
            // further right.
            binding.filtersHorizontalScrollView.smoothScrollTo(0, 0)
        }
    }

    companion object {
        /**
         * Used as the tag when reporting state errors through Logger.
         */
        val TAG: String = GlobalSearchResultsFragment::class.java.simpleName

        /**
         * Takes no arguments; all inputs come from injection, shared storage and the
         * activity-scoped view model.
         */
        fun newInstance(): GlobalSearchResultsFragment = GlobalSearchResultsFragment()
    }
}
