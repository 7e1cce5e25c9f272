/*
 * Defines the actions the custom page screen sends to its interactor and the results that come
 * back. Loading and translating report their start and any error here, while the page and its
 * translation arrive only as PageLoaded.
 */
package com.vallelix.ui.activities.custompage

import com.vallelix.module.data.model.domain.CustomPageModel
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Result

sealed class PageAction : Action {
    data class SubscribeToData(val pageRequest: PageRequest) : PageAction()
    /**
     * The network eid is used only for a Default request; the interactor ignores it for a journey
     * step.
     */
    data class LoadDynamicPage(val networkEid: String, val pageRequest: PageRequest) : PageAction()
    data class TranslatePage(val networkEid: String, val pageEid: String) : PageAction()
    data class RemoveTranslation(val pageEid: String) : PageAction()
}

sealed class PageResult : Result {
    object LoadingStarted : PageResult()
    object LoadingFinished : PageResult()
    data class PageLoaded(
        val pageModel: CustomPageModel,
        val translationBody: String?,
        val translationTitle: String?,
        val isPageTranslationsEnabled: Boolean
    ) : PageResult()
    data class PageLoadingError(val error: Throwable) : PageResult()
    data class PageTranslationError(val error: Throwable) : PageResult()
}
