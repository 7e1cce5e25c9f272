/*
 * Shows a paged list of files and folders, with optional search, and renders each FilesListState
 * that FilesListViewModel emits into a RecyclerView, the progress bar, the empty view and a header
 * for the parent folder. One-shot events carried in that state are consumed while rendering: slide
 * animations, errors, screens to open and storage permission requests. Scrolling near the end of
 * the list asks the view model for another page. When search is on, terms from the activity-scoped
 * SearchViewModel pass through a 400 ms debouncer before the list reloads. The fields isLoading,
 * hasMore and searchQuery are written by the state handler and the debouncer, and read by the
 * scroll listener.
 */
package com.vallelix.feature.file.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.FileDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.emptyToNull
import com.vallelix.extensions.visible
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.filepreview.AttachmentFileOptionsFragment
import com.vallelix.feature.filepreview.FilePreviewActivity
import com.vallelix.feature.search.SearchViewModel
import com.vallelix.ui.models.FileUiModel
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.search.SearchUiState
import com.vallelix.ui.view.Debouncer
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.PermissionUtil
import com.vallelix.util.argument
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentFileListBinding

class FilesListFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(parentFolderEid: String, hasSearch: Boolean = false): FilesListFragment {
            val instance = FilesListFragment()
            instance.parentFolderEid = parentFolderEid
            instance.hasSearch = hasSearch

            return instance
        }
    }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private val binding by ViewBindingDelegate(FragmentFileListBinding::inflate)
    private val horizontalProgressBar: ProgressBar
        get() = binding.horizontalProgressBar

    private var parentFolderEid: String? by argument()
    private var hasSearch: Boolean by argument()
    private lateinit var viewModel: FilesListViewModel

    private lateinit var adapter: DelegatableAdapter
    /**
     * Mirrors the loading flag of the state, and the scroll listener also sets it to true as soon
     * as it asks for a page, so that later scroll events cannot ask for the same page again before
     * the next state arrives.
     */
    private var isLoading: Boolean = false
    /**
     * Starts as true so that the first scroll can request a page; after that it is the inverse of
     * isLastPage.
     */
    private var hasMore: Boolean = true
    /**
     * Holds the last debounced query as it was received, possibly empty, so that loadMore keeps
     * paging within the same search.
     */
    private var searchQuery: String? = null
    /**
     * The debouncer is registered with the view lifecycle in onViewCreated.
     */
    private val searchDebouncer = object : Debouncer<String>(400L) {
        override fun onActivated(query: String?) {
            searchQuery = query
            viewModel.loadFiles(query?.emptyToNull())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection has to run before viewModelsFactory is used further down in this method.
        AndroidSupportInjection.inject(this)
        val linearLayoutManager = LinearLayoutManager(context).also {
            binding.recyclerView.layoutManager = it
        }
        adapter = DelegatableAdapter().apply {
            // The click lambda reads viewModel only when a click happens, so assigning viewModel
            // later in this method works, because items appear only after a state has been
            // rendered.
            addDelegate(FileDelegate({ viewModel.onFileClicked(it, hasSearch) }, ::handleFileOptionClicked))
        }
        binding.recyclerView.run {
            adapter = this@FilesListFragment.adapter
        }
        setupLoadMoreListener(linearLayoutManager)

        NetworkColorUtils.setDefaultProgressBarColor(horizontalProgressBar)

        binding.rootFolderContainer.setOnClickListener {
            viewModel.parentFolderClicked()
        }

        // This view model is scoped to the fragment, while the SearchViewModel below is scoped to
        // the activity, so it receives the activity's search input.
        viewModel = ViewModelProvider(this, viewModelsFactory).get(FilesListViewModel::class.java)
        viewModel.observeUiState(viewLifecycleOwner) { uiState -> handleFilesState(uiState) }
        viewModel.initFiles(parentFolderEid, null)

        if (hasSearch) {
            val searchViewModel = ViewModelProvider(requireActivity(), viewModelsFactory).get(SearchViewModel::class.java)
            searchViewModel.observeUiState(viewLifecycleOwner) {
                handleSearchState(it)
            }
            binding.emptyContentTitleTextView.setText(R.string.NO_DATA_SEARCH_TITLE)
            binding.emptyContentDescriptionTextView.setText(R.string.GENERIC_SEARCH_NOTHING_FOUND)
            binding.emptyContentImageView.setImageResource(R.drawable.empty_search)
        }
        viewLifecycleOwner.lifecycle.addObserver(searchDebouncer)
    }

    private fun handleFileOptionClicked(fileUiModel: FileUiModel) {
        // The options sheet opens only for a non-null, non-empty URL; any other click is ignored.
        fileUiModel.url?.takeIf { it.isNotEmpty() }?.let {
            AttachmentFileOptionsFragment.newInstance(fileUiModel.title, fileUiModel.url, fileUiModel.mimeType)
                .show(parentFragmentManager, AttachmentFileOptionsFragment.TAG)
        }
    }

    private fun handleSearchState(state: UiState) {
        when (state) {
            // A cleared search is debounced as null, which reaches loadFiles as null and reloads
            // the list without a filter.
            SearchUiState.ClearedSearch -> {
                searchDebouncer.debounce(null)
            }
            is SearchUiState.Search -> {
                searchDebouncer.debounce(state.searchTerm)
            }
            else -> Unit
        }
    }

    /**
     * A null state is ignored.
     */
    private fun handleFilesState(state: FilesListState?) = state?.run {
        this@FilesListFragment.isLoading = this.isLoading
        hasMore = !this.isLastPage

        horizontalProgressBar.visible = this.isLoading
        adapter.items = items
        binding.recyclerView.visible = items.isNotEmpty()
        // The empty view stays hidden while loading, so an empty list that is still fetching its
        // first page shows only the progress bar.
        binding.emptyViewLayout.visible = items.isEmpty() && !this.isLoading
        binding.rootFolderNameTextView.text = parentFolderName
        // onBackPressed uses this visibility to decide whether back moves up one folder.
        binding.rootFolderContainer.visible = parentFolderName != null

        navigation.consume(this) {
            playAnimation(it)
        }

        error.consume(this) {
            ErrorHandler.handleError(requireActivity(), it)
        }

        openImagesScreen.consume(this) {
            startActivity(FullscreenImageActivity.getStartIntent(requireContext(), it.selectedPosition, it.imageUrls, it.imageNames, null))
        }

        openFolderScreen.consume(this) {
            startActivity(
                FilesActivity.getIntent(requireContext(), it.folderEid, it.folderName)
            )
        }

        // A preview is started only when the file has a URL.
        openFilePreview.consume(this) { (file, mediaType) ->
            file.url?.let { url ->
                startActivity(
                    FilePreviewActivity.getStartIntent(
                        requireContext(),
                        url,
                        file.title,
                        file.mimeType,
                        mediaType
                    )
                )
            }
        }

        requestStoragePermission.consume(this) {
            PermissionUtil.ensureStoragePermission(requireActivity())
        }
    }

    private fun setupLoadMoreListener(layoutManager: LinearLayoutManager) {
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (isLoading) return
                if (hasMore) {
                    val lastVisibleItemPos = layoutManager.findLastVisibleItemPosition()
                    // Request the next page once the last visible item is within five of the end
                    if (lastVisibleItemPos >= adapter.items.size - 5) {
                        isLoading = true
                        // The offset is the current item count: with 20 items, a request is made
                        // once the last visible position reaches 15, and it asks for items from
                        // offset 20.
                        viewModel.loadMore(adapter.items.size, searchQuery)
                    }
                }
            }
        })
    }

    /**
     * IN slides in from the right and OUT from the left; only the content or empty view that is
     * currently visible is animated.
     */
    private fun playAnimation(data: FilesListState.NavigationAction) {
        val anim = AnimationUtils.loadAnimation(
            context,
            when (data) {
                FilesListState.NavigationAction.IN -> R.anim.quick_slide_in_from_right
                FilesListState.NavigationAction.OUT -> R.anim.quick_slide_in_from_left
            }
        )
        if (binding.fileListContentView.visibility == View.VISIBLE) {
            binding.fileListContentView.startAnimation(anim)
        }
        if (binding.emptyViewLayout.visibility == View.VISIBLE) {
            binding.emptyViewLayout.startAnimation(anim)
        }
    }

    /**
     * Returns false after it has handled back by moving to the parent folder while the folder
     * header is shown, and returns true when the caller should handle back itself.
     */
    fun onBackPressed(): Boolean {
        return if (binding.rootFolderContainer.visible) {
            viewModel.parentFolderClicked()
            false
        } else {
            true
        }
    }

    /**
     * Must be called only after onViewCreated, because viewModel is a lateinit property and
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    fun setRootFolder(rootFolderEid: String) {
        viewModel.initFiles(rootFolderEid, null)
    }
}
