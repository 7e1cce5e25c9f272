package com.vallelix.viewmodel.comments

import com.vallelix.ui.models.CommentUiModel
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.viewmodel.rx.OneShot

/** A comment list (or a comment's replies) and its one-time events. */
data class CommentsListState(
    val comments: List<CommentUiModel> = emptyList(),
    val isLoading: Boolean = false,
    val showComments: Boolean = true,
    val hasMore: Boolean = false,
    val navigateToEditComment: OneShot<EditComment> = OneShot.empty(),
    val navigateToAuthor: OneShot<String> = OneShot.empty(),
    val blockNavigateToAnonymizedAuthor: OneShot<Unit> = OneShot.empty(),
    val navigateTo: OneShot<NavigateTo> = OneShot.empty(),
    val askForStoragePermission: OneShot<Unit> = OneShot.empty(),
    val showSnackbar: OneShot<Int> = OneShot.empty(),
    val error: OneShot<Throwable> = OneShot.empty(),
) {
    /** The comment composer opened to edit [commentEid]; [composeTitle] names what it is on. */
    data class EditComment(val commentEid: String, val composeTitle: String, val isMentioningEnabled: Boolean)
}
