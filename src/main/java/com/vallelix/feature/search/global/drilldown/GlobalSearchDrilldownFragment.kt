/*
 * Shows one search type's hits as a paged list on a screen of its own, with a retry button when
 * loading fails. The ViewModel is taken from the activity, and its state arrives through
 * onChanged. start is given the stored network and the type from this fragment's arguments, and it
 * loads the first page. Scrolling close to the end asks for the next page, and the ViewModel
 * decides whether one is due. A tap on a hit is passed to the ViewModel's navigateToDetail.
 */
package com.vallelix.feature.search.global.drilldown

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.extensions.setVisible
import com.vallelix.feature.search.global.SearchItemUiModel.SearchItemType
import com.vallelix.feature.search.global.SearchUiModel
import com.vallelix.feature.search.global.adapter.GlobalSearchDiffUtilCallback
import com.vallelix.feature.search.global.adapter.GlobalSearchItemDelegate
import com.vallelix.feature.search.global.adapter.GlobalSearchTitleSectionDelegate
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.vallelix.databinding.FragmentGlobalSearchDrilldownBinding

/** All hits of one type (GlobalSearchDetailActivity's list), loading more when scrolled to its end; retry on error. */
class GlobalSearchDrilldownFragment : Fragment(), Observer<GlobalSearchDrilldownState> {

    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var viewModel: GlobalSearchDrilldownViewModel
    /**
     * Holds both row kinds: a title row for the heading and a row for each hit. Its delegates are
     * added in onViewCreated, so each new view adds them again.
     */
    private val adapter = DelegatableAdapter()
    private val binding by ViewBindingDelegate(FragmentGlobalSearchDrilldownBinding::inflate)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Injection runs before anything reads viewModelFactory or sharedStorageUtils. Both are
        // lateinit, so reading them earlier would throw.
        AndroidSupportInjection.inject(this)
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel is scoped to the activity, so it lives on when this view is destroyed and
        // shares the activity's instance.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[GlobalSearchDrilldownViewModel::class.java]
        adapter.addDelegate(GlobalSearchTitleSectionDelegate())
            .addDelegate(GlobalSearchItemDelegate { model, _ -> viewModel.navigateToDetail(model) })
        val layoutManager = LinearLayoutManager(context)
        binding.drilldownRecyclerView.layoutManager = layoutManager
        binding.drilldownRecyclerView.adapter = adapter
        binding.drilldownRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fires near the end on every scroll. With 21 rows, loading starts once the last
                // visible position is 18 or more. loadMore ignores the calls while a page is
                // loading or when no more pages exist.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 3) viewModel.loadMore()
            }
        })
        // A retry loads the list again from the start, not the page that failed.
        binding.layoutError.errorTryAgainButton.setOnClickListener { viewModel.load(0) }
        // The `!!` throws if no network is stored, and the cast fails if the arguments hold no
        // type. Both come before any load.
        viewModel.start(sharedStorageUtils.networkEid!!, requireArguments().getSerializable(TYPE) as SearchItemType)
        viewModel.observeUiState(viewLifecycleOwner, this)
    }

    override fun onChanged(state: GlobalSearchDrilldownState) {
        setVisible(binding.drilldownProgressBar, state.isLoading)
        @Suppress("UNCHECKED_CAST")
        adapter.setItemsWithDiffs(state.items, GlobalSearchDiffUtilCallback(adapter.items as List<SearchUiModel?>, state.items))
        // An error swaps the list for the error layout, and a successful load swaps it back.
        setVisible(binding.layoutError.errorLinearLayout, state.error != null)
        setVisible(binding.drilldownRecyclerView, state.error == null)
    }

    companion object {
        private const val TYPE = "type"

        /**
         * The only place the type argument is set, which start in onViewCreated needs.
         */
        fun newInstance(type: SearchItemType) = GlobalSearchDrilldownFragment().apply { arguments = bundleOf(TYPE to type) }
    }
}
