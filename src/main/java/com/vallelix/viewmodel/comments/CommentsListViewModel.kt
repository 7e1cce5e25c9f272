/*
 * Holds a paged list of comments for one parent and publishes it as CommentsListState. The parent
 * is a message, or a comment when parentCommentEid is set. Raw responses stay in comments and
 * translations are kept by eid, and show maps both to UI models after every change. Calls run
 * through launch, which turns any exception into an error event. init must run first, because it
 * fixes the parent ids that reload reads and starts following sent comments.
 */
package com.vallelix.viewmodel.comments

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.module.data.model.api.request.ReportRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.storage.repository.MessageDetailRepository
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.MessageUiMapper
import com.vallelix.ui.models.Translation
import com.vallelix.ui.navigation.NavigateToFilePreview
import com.vallelix.viewmodel.delegates.messageactions.MessageOptionActions
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The comments of a message, or the replies of one comment: paged, kept in step with what the user
 * posts (a sent comment shows at once), reacted to, translated, edited and deleted.
 */
class CommentsListViewModel @Inject constructor(
    private val repository: MessageDetailRepository,
    private val messageRepository: MessageRepository,
) : ViewModel(), MessageOptionActions {

    /**
     * It starts with a default state, so the non-null assertions in update and show hold from the
     * first call.
     */
    private val state = MutableLiveData(CommentsListState())
    private var comments = listOf<MessageResponse>()
    /**
     * Translations outlive reloads because they are keyed by message eid and applied again each
     * time show maps the list.
     */
    private val translations = mutableMapOf<String, Translation>()
    private var started = false
    /**
     * These are set only by init, and reload and onEditComment read them, so calling those before
     * init throws.
     */
    private lateinit var networkEid: String
    private lateinit var parentEid: String
    private var parentCommentEid: String? = null

    fun observeUiState(owner: LifecycleOwner, observer: Observer<CommentsListState>) = state.observe(owner, observer)

    private fun update(change: CommentsListState.() -> CommentsListState) {
        state.value = state.value!!.change()
    }

    /**
     * Any failure also clears isLoading, so a failed request does not leave the list marked as
     * loading.
     */
    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            update { copy(isLoading = false, error = OneShot(e)) }
        }
    }

    /**
     * The default keeps the last known hasMore for changes that load no page.
     */
    private fun show(hasMore: Boolean = state.value!!.hasMore) = update {
        copy(isLoading = false, hasMore = hasMore, comments = this@CommentsListViewModel.comments.map { MessageUiMapper.toComment(it, translations[it.eid]) })
    }

    fun init(networkEid: String, parentEid: String, parentCommentEid: String?) {
        // A second call does nothing, so the first page and the sent-comment collector start only
        // once.
        if (started) return
        started = true
        this.networkEid = networkEid
        this.parentEid = parentEid
        this.parentCommentEid = parentCommentEid
        loadMore(networkEid, parentEid, parentCommentEid, 0)
        viewModelScope.launch {
            messageRepository.sentMessages.collect { sent ->
                if (sent.type == "comment" && sent.recipientEid == (parentCommentEid ?: parentEid)) reload(sent.eid)
            }
        }
    }

    /** The page after the first [offset] comments; 0 starts over. */
    fun loadMore(networkEid: String, parentEid: String, parentCommentEid: String?, offset: Int) {
        update { copy(isLoading = true) }
        launch {
            val page = repository.getComments(networkEid, parentEid, parentCommentEid, offset, PAGE_SIZE)
            // Offset 0 replaces the list and any other offset appends to it; for example, offset
            // 10 adds the page after the first ten comments.
            comments = if (offset == 0) page.items else comments + page.items
            show(page.hasMore)
        }
    }

    /** Reads again the comments shown so far, after one was changed; and on up to [sentEid], one just sent. */
    private fun reload(sentEid: String? = null) = launch {
        // One request reads at least as many comments as are shown; for example, 23 shown gives a
        // limit of 23, so earlier pages stay loaded.
        var page = repository.getComments(networkEid, parentEid, parentCommentEid, 0, maxOf(PAGE_SIZE, comments.size))
        var all = page.items
        // Paging continues until the sent comment appears or the server has no more, so a new
        // comment past the shown range still shows.
        while (sentEid != null && page.hasMore && all.none { it.eid == sentEid }) {
            page = repository.getComments(networkEid, parentEid, parentCommentEid, all.size, PAGE_SIZE)
            all = all + page.items
        }
        comments = all
        show(page.hasMore)
    }

    /** Reacts with [type], or takes the reaction back when [type] is null. */
    fun likeUnlikeMessage(networkEid: String, messageEid: String, type: ReactableModel.ReactionType?) = launch {
        repository.react(networkEid, messageEid, type)
        val changed = repository.getMessage(networkEid, messageEid)
        // Only the reacted comment is replaced, by its fresh copy from the server, and the rest
        // keep their order.
        comments = comments.map { if (it.eid == messageEid) changed else it }
        show()
    }

    fun onAvatarPress(networkEid: String, authorEid: String) {
        // The check runs on the shown UI models. An author anonymized in any shown comment gets
        // the blocking event instead of navigation.
        val anonymized = state.value!!.comments.any { it.authorEid == authorEid && it.authorState == AuthorState.ANONYMIZED }
        update { if (anonymized) copy(blockNavigateToAnonymizedAuthor = OneShot(Unit)) else copy(navigateToAuthor = OneShot(authorEid)) }
    }

    fun translate(networkEid: String, parentEid: String, messageEid: String, parentCommentEid: String?) = launch {
        val answer = repository.translate(networkEid, messageEid)
        translations[messageEid] = Translation(answer.body, answer.title, answer.isHtml)
        show()
    }

    fun removeTranslation(parentEid: String, messageEid: String) {
        translations.remove(messageEid)
        show()
    }

    fun deleteComment(networkEid: String, messageEid: String) = launch {
        repository.delete(networkEid, messageEid)
        // After a delete the shown range is read again, so the removed comment drops out.
        reload()
    }

    fun onEditComment(parentEid: String, messageEid: String) = launch {
        // The parent message is fetched only for its author's name, which becomes the composer
        // title; a missing author gives an empty title.
        val parent = repository.getMessage(networkEid, parentEid)
        update { copy(navigateToEditComment = OneShot(CommentsListState.EditComment(messageEid, parent.author?.fullName.orEmpty(), true))) }
    }

    override fun report(networkEid: String, request: ReportRequest, snackbar: Int) = launch {
        repository.report(networkEid, request)
        update { copy(showSnackbar = OneShot(snackbar)) }
    }

    fun previewFile(networkEid: String, file: AttachmentUiModel.File) {
        // A file without a url sends no event.
        file.fileUrl?.let { update { copy(navigateTo = OneShot(NavigateToFilePreview(it, file.fileName, file.mimeType, networkEid))) } }
    }

    private companion object {
        const val PAGE_SIZE = 10
    }
}
