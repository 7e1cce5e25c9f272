/*
 * Holds one news item's screen state in a LiveData, changed only by update, which copies the
 * current value. Each server call runs through launch in viewModelScope; there, a thrown exception
 * clears loading and sets a one-shot error. Every loaded or changed item passes through show,
 * which keeps the response, reads the comments-and-reactions toggle, maps file attachments to MIME
 * types and builds the tile model with the current translation. Navigation, toasts and snackbars
 * are one-shot fields of the same state.
 */
package com.vallelix.feature.news.detail

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.NewsService
import com.vallelix.module.data.model.api.request.MessageSettingsRequest
import com.vallelix.module.data.model.api.request.ReportRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.websocket.NewsPayload
import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.module.data.model.domain.RestrictableModel
import com.vallelix.storage.repository.MessageDetailRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.MessageUiMapper
import com.vallelix.ui.models.NewsTileUiModel
import com.vallelix.ui.models.Translation
import com.vallelix.ui.navigation.CloseScreen
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.ui.navigation.NavigateToEdit
import com.vallelix.ui.navigation.NavigateToFilePreview
import com.vallelix.ui.navigation.NavigateToImagesScreen
import com.vallelix.ui.navigation.NavigateToRecipients
import com.vallelix.ui.navigation.NavigateToUrl
import com.vallelix.ui.navigation.NavigateToUser
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.news.ListenForNewsUpdateUseCase
import com.vallelix.viewmodel.delegates.messageactions.MessageOptionActions
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.update.UpdateDetailViewModel
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.vallelix.spar.R

/** One news item: loads it (which marks it read), acknowledges it, and carries out its options and reactions. */
class NewsDetailViewModel @Inject constructor(
    private val newsService: NewsService,
    private val repository: MessageDetailRepository,
    private val featureToggleRepositoryCo: FeatureToggleRepositoryCo,
    private val stringProvider: StringProvider,
    private val newsUpdateUseCase: ListenForNewsUpdateUseCase,
) : ViewModel(), MessageOptionActions.Settings {

    /**
     * Starts from a default NewsItemState and is never set to null, which the !! in update relies
     * on.
     */
    private val state = MutableLiveData(NewsItemState())
    /**
     * The last response shown, null until a load succeeds; translate, removeTranslation and
     * onImageClicked work from it.
     */
    private var message: MessageResponse? = null
    /**
     * Survives calls to show, so reloads after reactions or settings keep the text translated; a
     * plain loadNewsItem clears it unless translate is true.
     */
    private var translation: Translation? = null

    fun observeUiState(owner: LifecycleOwner, observer: Observer<NewsItemState>) = state.observe(owner, observer)

    /**
     * LiveData's value setter must run on the main thread; viewModelScope dispatches on the main
     * thread, so updates made inside launch meet that rule.
     */
    private fun update(change: NewsItemState.() -> NewsItemState) {
        state.value = state.value!!.change()
    }

    /**
     * A failure stops the block at the failing call, so later steps such as acknowledgeRead's
     * toast or duplicate's publish are skipped.
     */
    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            update { copy(isLoading = false, error = OneShot(e)) }
        }
    }

    private fun navigate(to: NavigateTo) = update { copy(navigateTo = OneShot(to)) }

    private suspend fun show(message: MessageResponse) {
        this.message = message
        // The toggle is read once per show, taking the flow's first value.
        val separate = featureToggleRepositoryCo.getCombinedTogglesFlow().first().separateCommentsAndReaction
        // Only attachments of type file are mapped, keyed by name. report.pdf gives
        // application/pdf, an unknown extension gives an empty string, and two files with the same
        // name keep the last one's type.
        val files = message.attachments.filter { it.type == "file" }
            .associate { it.name to (android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.name.substringAfterLast('.')) ?: "") }
        update {
            copy(isLoading = false, newsItem = toUiModel(message, translation, stringProvider), attachmentNameToMimeTypeMap = files, isSeparateCommentsAndReactionsEnabled = separate)
        }
    }

    @JvmOverloads
    fun loadNewsItem(networkEid: String, eid: String, translate: Boolean = false) {
        if (!translate) translation = null
        update { copy(isLoading = true) }
        launch { show(newsService.getNewsItem(networkEid, eid)) }
    }

    fun translate(networkEid: String, eid: String) = launch {
        // If no item has been shown yet, the translation is stored and used by the next show.
        val answer = repository.translate(networkEid, eid)
        translation = Translation(answer.body, answer.title, answer.isHtml)
        message?.let { show(it) }
    }

    fun removeTranslation(eid: String) {
        translation = null
        launch { message?.let { show(it) } }
    }

    fun handleUrlClick(url: String) {
        // A URL matching UpdateDetailViewModel.USER_LINK opens the user from its first group; any
        // other URL opens as a link.
        val user = UpdateDetailViewModel.USER_LINK.find(url)?.groupValues?.get(1)
        navigate(if (user != null) NavigateToUser(user) else NavigateToUrl(url))
    }

    fun onLinkClicked(networkEid: String, url: String) = handleUrlClick(url)

    /** An image of the HTML body opens among the item's images. */
    fun onImageClicked(networkEid: String, eid: String, imageUrl: String) {
        val images = message?.attachments.orEmpty().filter { it.type == "image" }
        val urls = images.map { it.url }.ifEmpty { listOf(imageUrl) }
        // Clicking the second of three image attachments opens at index 1. A URL not among them
        // gives indexOf -1, which is clamped to 0. With no image attachments, the list holds only
        // the clicked URL, with one empty name.
        navigate(NavigateToImagesScreen(maxOf(0, urls.indexOf(imageUrl)), urls, images.map { it.name }.ifEmpty { listOf("") }))
    }

    fun openRecipients(networkEid: String, eid: String) = navigate(NavigateToRecipients(eid))

    fun acknowledgeRead(networkEid: String, eid: String) = launch {
        show(newsService.acknowledgeNews(networkEid, eid))
        update { copy(toast = OneShot(R.string.NEWS_ACKNOWLEDGED)) }
    }

    fun changeReaction(networkEid: String, eid: String, isToggled: Boolean, type: ReactableModel.ReactionType) = launch {
        // takeIf passes the type when the reaction is toggled on and null when it is off; the item
        // is then fetched again to show the new reactions.
        repository.react(networkEid, eid, type.takeIf { isToggled })
        show(newsService.getNewsItem(networkEid, eid))
    }

    fun downloadFile(networkEid: String, file: AttachmentUiModel.File) {
        file.fileUrl?.let { navigate(NavigateToFilePreview(it, file.fileName, file.mimeType, networkEid)) }
    }

    override fun changeSettings(networkEid: String, messageEid: String, settings: MessageSettingsRequest, snackbar: Int?) = launch {
        repository.changeSettings(networkEid, messageEid, settings)
        show(newsService.getNewsItem(networkEid, messageEid))
        // The snackbar, when one is given, appears only after the settings call and the reload
        // have both succeeded.
        snackbar?.let { update { copy(showSnackbar = OneShot(it)) } }
    }

    fun delete(networkEid: String, eid: String, type: MessageModel.Type) = launch {
        repository.delete(networkEid, eid)
        navigate(CloseScreen)
    }

    fun openEditMessage(eid: String, type: MessageModel.Type) = navigate(NavigateToEdit(type, eid))

    /** Makes a draft copy; the drafts list learns of it once made. */
    fun duplicate(networkEid: String, eid: String, type: MessageModel.Type) = launch {
        val copy = newsService.duplicateNews(networkEid, eid)
        // The in-progress event is set only once the server has returned the copy, whose eid is
        // then published as a succeeded duplication.
        update { copy(showDuplicationInProgress = OneShot(Unit)) }
        newsUpdateUseCase.publish(NewsPayload(copy.eid, NewsPayload.EventType.DUPLICATION_SUCCEEDED))
    }

    override fun report(networkEid: String, request: ReportRequest, snackbar: Int) = launch {
        repository.report(networkEid, request)
        update { copy(showSnackbar = OneShot(snackbar)) }
    }

    companion object {
        /** A news item as its tile shows it, translated by [translation]. */
        fun toUiModel(news: MessageResponse, translation: Translation?, stringProvider: StringProvider): NewsTileUiModel {
            // The shared message mapping supplies the author, body, interactions, options and
            // attachments; the fields below override or add to it.
            val update = MessageUiMapper.toUpdate(news, translation)
            // Reactions and comments are offered only when they are not disabled and the item is
            // not locked.
            val restriction = RestrictableModel.State.of(news.isLocked, news.isCommentable, news.isReactable)
            // A missing status counts as PUBLISHED. The status is matched to HasStatusModel.Status
            // by name, and valueOf throws IllegalArgumentException if no constant has that name.
            val status = HasStatusModel.Status.valueOf((news.status ?: MessageResponse.Status.PUBLISHED).name)
            // the author (who may edit it) sees how many read and acknowledged it
            val isAuthorView = "EDIT" in news.options
            return NewsTileUiModel(
                eid = news.eid, title = translation?.title ?: news.title.orEmpty(), status = status,
                authorEid = update.authorEid, authorName = update.authorName, authorAvatar = update.authorAvatar,
                authorState = update.authorState, pronoun = null, headerImageUrl = news.headerImage,
                recipientsBadge = news.recipientName, body = update.body.copy(isHtml = HTML.containsMatchIn(news.body.orEmpty())),
                interactions = update.interactions.copy(isReactable = !restriction.isReactionDisabled && !restriction.isLocked,
                    isCommentable = !restriction.isCommentDisabled && !restriction.isLocked),
                hasOptions = update.hasOptions, options = update.options, translation = translation,
                attachments = update.attachments, createdAt = news.createdAt, isEdited = news.isEdited, restrictionState = restriction,
                isAcknowledgeable = news.isAcknowledgeable, isAcknowledgedByUser = news.isAcknowledgedByUser,
                publishTimeInfo = news.publishAt?.takeIf { status == HasStatusModel.Status.SCHEDULED }?.let {
                    // publishTimeInfo is set only for SCHEDULED items with a publishAt; the epoch
                    // milliseconds are shown in the device's time zone, in LocalDateTime's
                    // ISO-8601 form.
                    stringProvider.getStringById(R.string.NEWS_SCHEDULED_FOR, LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()).toString())
                },
                authorVisibleInfo = NewsTileUiModel.AuthorVisibleInfo(
                    readBy = if (isAuthorView) stringProvider.getStringById(R.string.NEWS_READ_BY, news.numReaders) else null,
                    acknowledgedBy = if (isAuthorView) stringProvider.getStringById(R.string.NEWS_ACKNOWLEDGED_BY, news.numAcknowledged) else null,
                ),
                readersCount = news.numReaders, numAcknowledged = news.numAcknowledged, pinnedBy = news.pinnedBy,
            )
        }

        /**
         * A '<' followed by a letter and then anything up to '>' counts as a tag: "<p>" and "<b
         * class=x>" match, while "a < b" and a lone "</p>" do not.
         */
        private val HTML = Regex("<[a-zA-Z][^>]*>")
    }
}
