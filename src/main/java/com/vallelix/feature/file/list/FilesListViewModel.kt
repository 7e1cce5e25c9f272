package com.vallelix.feature.file.list

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.FilesService
import com.vallelix.ui.models.FileUiModel
import com.vallelix.ui.models.toUiModel
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A folder's files from the server, a page at a time and searched. Subfolders open in place (the list
 * slides in, and the folder one level up is shown to go back to), or, in a search, on a screen of
 * their own; images open full screen, other files in a preview.
 */
class FilesListViewModel @Inject constructor(
    private val filesService: FilesService,
    private val sharedStorageUtils: SharedStorageUtils,
) : ViewModel(), ViewModelUiState<FilesListState> {

    /**
     * The last published state without its one-time events; loadMore checks it and later states
     * are copied from it.
     */
    private val state = MutableLiveData<FilesListState>()
    private var current = FilesListState()
    /** The folders from the one opened first to the one shown, with their names once known. */
    private val path = mutableListOf<Pair<String, String?>>()
    /**
     * The one fetch in flight. Each fetch cancels it, so an older page can never land after a
     * newer state.
     */
    private var job: Job? = null
    /**
     * Throws when no network is open.
     */
    private val networkEid: String get() = sharedStorageUtils.networkEid!!

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<FilesListState>) = state.observe(owner, observer)

    /**
     * A null folder does nothing. The path restarts at this folder with its name unknown; fetch
     * loads the name.
     */
    fun initFiles(folderEid: String?, query: String?) {
        folderEid ?: return
        path.clear()
        path.add(folderEid to null)
        fetch(0, query, null)
    }

    fun loadFiles(query: String?) = fetch(0, query, null)

    /**
     * Ignored while a page loads and after the last page. An error also sets isLastPage, so paging
     * stops until a fresh fetch from offset 0.
     */
    fun loadMore(offset: Int, query: String?) {
        if (!current.isLoading && !current.isLastPage) fetch(offset, query, null)
    }

    /**
     * The first folder has no level above it to go back to. The search query is dropped.
     */
    fun parentFolderClicked() {
        if (path.size < 2) return
        path.removeAt(path.lastIndex)
        fetch(0, null, FilesListState.NavigationAction.OUT)
    }

    fun onFileClicked(file: FileUiModel, hasSearch: Boolean) {
        when {
            // Order matters: a folder found by a search opens its own screen and leaves the path
            // alone.
            file.isFolder && hasSearch -> publish(current.copy(openFolderScreen = OneShot(FilesListState.Folder(file.eid, file.title))))
            file.isFolder -> {
                path.add(file.eid to file.title)
                fetch(0, null, FilesListState.NavigationAction.IN)
            }
            file.isImage && file.url != null -> {
                // The index counts only images with a url. For example, with items [doc, A, B] and
                // B clicked, the index is 1 and the urls are [A, B].
                val images = current.items.filter { it.isImage && it.url != null }
                publish(current.copy(openImagesScreen = OneShot(FilesListState.Images(images.indexOf(file), images.map { it.url!! }, images.map { it.title }))))
            }
            else -> publish(current.copy(openFilePreview = OneShot(file to networkEid)))
        }
    }

    private fun fetch(offset: Int, query: String?, navigation: FilesListState.NavigationAction?) {
        job?.cancel()
        // Offset 0 replaces the list; any other offset appends to what is shown now, captured
        // before the launch.
        val shown = if (offset == 0) emptyList() else current.items
        publish(FilesListState(shown, isLoading = true, parentFolderName = parentFolderName()))
        job = viewModelScope.launch {
            publish(
                try {
                    val (folderEid, name) = path.last()
                    // Only a folder still missing its name is looked up, and the name is stored so
                    // it is looked up once. If the lookup fails, the folder's files are not
                    // fetched.
                    if (name == null) path[path.lastIndex] = folderEid to filesService.getFolder(networkEid, folderEid).name
                    val page = filesService.getFiles(networkEid, folderEid, query, offset, PAGE_SIZE)
                    FilesListState(
                        shown + page.items.map { it.toUiModel() },
                        isLastPage = !page.hasMore,
                        parentFolderName = parentFolderName(),
                        navigation = navigation?.let { OneShot(it) } ?: OneShot.empty(),
                    )
                } catch (e: CancellationException) {
                    // A cancelled fetch publishes nothing, so the state of the newer fetch stands.
                    throw e
                } catch (e: Exception) {
                    // The items already shown stay; isLastPage stops loadMore from retrying.
                    FilesListState(shown, isLastPage = true, parentFolderName = parentFolderName(), error = OneShot(e))
                }
            )
        }
    }

    /**
     * Null at the top of the path and while the name one level up is still unknown.
     */
    private fun parentFolderName(): String? = if (path.size > 1) path[path.lastIndex - 1].second else null

    /** Later states copy this one without its one-time events. */
    private fun publish(newState: FilesListState) {
        // Events are left out so that current.copy(...) does not fire an earlier event again.
        current = FilesListState(newState.items, newState.isLoading, newState.isLastPage, newState.parentFolderName)
        state.value = newState
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
