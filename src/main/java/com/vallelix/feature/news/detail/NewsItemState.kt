package com.vallelix.feature.news.detail

import com.vallelix.ui.models.NewsTileUiModel
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.viewmodel.rx.OneShot

/** What the news item screen shows. [attachmentNameToMimeTypeMap]: the files an HTML body names, by name. */
data class NewsItemState(
    val isLoading: Boolean = false,
    val newsItem: NewsTileUiModel? = null,
    val attachmentNameToMimeTypeMap: Map<String, String> = emptyMap(),
    val showAuthorContainer: Boolean = true,
    val isSeparateCommentsAndReactionsEnabled: Boolean = false,
    val toast: OneShot<Int> = OneShot.empty(),
    val askForStoragePermission: OneShot<Unit> = OneShot.empty(),
    val navigateTo: OneShot<NavigateTo> = OneShot.empty(),
    val showSnackbar: OneShot<Int> = OneShot.empty(),
    val error: OneShot<Throwable> = OneShot.empty(),
    val showDuplicationInProgress: OneShot<Unit> = OneShot.empty(),
)
