/*
 * Holds what the custom page screen renders. Errors, navigation and the storage permission request
 * are wrapped in OneShot because each should be acted on only once.
 */
package com.vallelix.ui.activities.custompage

import com.vallelix.module.data.model.domain.AttachmentModel
import com.vallelix.ui.models.CustomPageUiModel
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.viewmodel.rx.OneShot

data class PageState(
    val uiModel: CustomPageUiModel,
    val attachments: List<AttachmentModel>,
    val loadingError: OneShot<Throwable>,
    val translationError: OneShot<Throwable>,
    val navigation: OneShot<NavigateTo>,
    val fileMimeTypes: Map<String, String?>,
    val storagePermissionRequest: OneShot<Unit>,
    val isLoading: Boolean,
    val isPageTranslationsEnabled: Boolean
) {
    /**
     * These getters give other names to the fields above and add no state of their own.
     */
    val page get() = uiModel
    val attachmentNameToMimeTypeMap get() = fileMimeTypes
    val askForStoragePermission get() = storagePermissionRequest
    val navigateTo get() = navigation
    val error get() = loadingError
}

/** Which page to show: a page on its own, or a journey's page step. */
sealed class PageRequest {
    /**
     * The eid under which the page is stored and followed; for a journey step this is its step
     * page eid.
     */
    abstract val pageEid: String

    data class Default(val placedPageEid: String) : PageRequest() {
        override val pageEid get() = placedPageEid
    }

    data class Journey(val journeyEid: String, val stepPageEid: String) : PageRequest() {
        override val pageEid get() = stepPageEid
    }
}
