/*
 * Exposes page operations as PageAction objects posted through postAction to the CoViewModel base,
 * which is built with the interactor, and folds the results that come back into a single PageState
 * in stateReducer. HTML body behaviour comes from HtmlBodyViewModelDelegate.Impl by delegation,
 * and the delegate is given postAction so its actions travel through the same stream. Errors,
 * navigation and storage permission requests are held as OneShot values, so each is seen once,
 * while the page, attachments and loading flag persist in state.
 */
package com.vallelix.ui.activities.custompage

import com.vallelix.module.data.model.domain.FileAttachmentModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.models.CustomPageUiModel
import com.vallelix.ui.models.Translation
import com.vallelix.util.Logger
import com.vallelix.viewmodel.coroutines.CoViewModel
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyResult
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyViewModelDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.Result

class CustomPageViewModel(
    interactor: CustomPageInteractor,
    private val htmlBodyViewModelDelegate: HtmlBodyViewModelDelegate.Impl,
    private val logger: Logger
) : CoViewModel<
    Action,
    Result,
    PageState,
    >(interactor), HtmlBodyViewModelDelegate by htmlBodyViewModelDelegate {

    init {
        // Without this wiring, actions raised by the delegate would have no way into this view
        // model's stream, and results such as RequestStoragePermission could not reach
        // stateReducer.
        htmlBodyViewModelDelegate.setPostAction(::postAction)
    }

    /**
     * Starts as an empty page of UNKNOWN type that is not loading and has translations disabled,
     * with every OneShot empty.
     */
    override fun getDefaultState() = PageState(
        uiModel = CustomPageUiModel(
            null,
            "",
            MessageModel.Type.UNKNOWN,
            "",
            "",
            emptyList(),
            ""
        ),
        attachments = emptyList(),
        loadingError = OneShot.empty(),
        translationError = OneShot.empty(),
        navigation = OneShot.empty(),
        fileMimeTypes = emptyMap(),
        storagePermissionRequest = OneShot.empty(),
        isLoading = false,
        isPageTranslationsEnabled = false
    )

    /**
     * Subscribes to data for the page request; loading is a separate call, loadDynamicPage.
     */
    fun init(pageRequest: PageRequest) {
        postAction(PageAction.SubscribeToData(pageRequest))
    }

    fun loadDynamicPage(networkEid: String, pageRequest: PageRequest) {
        postAction(PageAction.LoadDynamicPage(networkEid, pageRequest))
    }

    fun translatePage(networkEid: String, pageEid: String) {
        postAction(PageAction.TranslatePage(networkEid, pageEid))
    }

    fun removeTranslation(pageEid: String) {
        postAction(PageAction.RemoveTranslation(pageEid))
    }

    /**
     * Results matched by none of the branches are reported to the logger and leave the state as it
     * was.
     */
    override fun stateReducer(): (PageState, Result) -> PageState = reducer@{ prevState, result ->
        when (result) {
            is PageResult.LoadingStarted -> prevState.copy(isLoading = true)
            is PageResult.LoadingFinished -> prevState.copy(isLoading = false)
            is PageResult.PageLoaded -> {
                // A translation is built only when a translated body exists; a translated title
                // with no body yields none.
                val translation = result.translationBody?.let {
                    Translation(it, result.translationTitle, true)
                }

                // The attachments argument is always empty here; the real attachment list is
                // stored in PageState.attachments instead.
                val uiModel = CustomPageUiModel(translation, result.pageModel.eid,
                    result.pageModel.type,
                    result.pageModel.permissions,
                    result.pageModel.body,
                    emptyList(),
                    result.pageModel.title
                )
                // Only file attachments get a MIME entry, keyed by name; with duplicate names the
                // later attachment wins, so two files named "a.pdf" leave one entry carrying the
                // second file's type.
                val mimeTypes = result.pageModel.attachments
                    .filterIsInstance<FileAttachmentModel>()
                    .associate {
                        it.name to it.mimeType
                    }

                // A fresh page clears every pending OneShot, so stale errors, navigation or
                // permission requests from an earlier load are not delivered again.
                prevState.copy(
                    uiModel = uiModel,
                    fileMimeTypes = mimeTypes,
                    storagePermissionRequest = OneShot.empty(),
                    isLoading = false,
                    loadingError = OneShot.empty(),
                    translationError = OneShot.empty(),
                    navigation = OneShot.empty(),
                    attachments = result.pageModel.attachments,
                    isPageTranslationsEnabled = result.isPageTranslationsEnabled
                )
            }

            is PageResult.PageLoadingError ->
                prevState.copy(
                    isLoading = false,
                    loadingError = OneShot(result.error)
                )

            is PageResult.PageTranslationError ->
                prevState.copy(
                    isLoading = false,
                    translationError = OneShot(result.error)
                )

            is HtmlBodyResult.RequestStoragePermission ->
                prevState.copy(
                    storagePermissionRequest = OneShot(Unit)
                )

            is MessageDetailResult.Navigation ->
                prevState.copy(isLoading = false, navigation = OneShot(result.navigateTo))

            else -> {
                logger.report("Unhandled result: ${result::class.java.simpleName}")
                prevState.copy()
            }
        }
    }

    override fun onImageClicked(networkEid: String, messageEid: String, imageUrl: String) {
        htmlBodyViewModelDelegate.onImageClicked(networkEid, messageEid, imageUrl)
    }

    override fun onLinkClicked(networkEid: String, url: String) {
        htmlBodyViewModelDelegate.onLinkClicked(networkEid, url)
    }
}
