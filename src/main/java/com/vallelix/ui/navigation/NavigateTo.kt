package com.vallelix.ui.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.vallelix.feature.compose.news.ComposeNewsActivity
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.filepreview.FilePreviewActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed

/** A screen a view model asks its screen to open (or to close). */
sealed class NavigateTo

object CloseScreen : NavigateTo()

/**
 * toIntent gives an editor intent only for news; for any other type it returns null and the screen
 * has to handle it.
 */
data class NavigateToEdit(val messageType: MessageModel.Type, val messageEid: String) : NavigateTo()

/**
 * toIntent passes this networkEid to the preview, not the networkEid it receives as an argument.
 */
data class NavigateToFilePreview(val fileUrl: String, val fileName: String, val mimeType: String?, val networkEid: String) : NavigateTo()

/**
 * Like CloseScreen and NavigateToCompose, this has no intent; toIntent returns null for it.
 */
data class NavigateToUserFailed(val reasonNavigateFailed: ReasonNavigateFailed) : NavigateTo()

/** The composer for [messageType] to [recipientEid] (a network, group or user); [isSingleRecipient]: it can't be changed. */
data class NavigateToCompose(val messageType: MessageModel.Type, val recipientEid: String, val isSingleRecipient: Boolean) : NavigateTo()

data class NavigateToRecipients(val messageEid: String) : NavigateTo()

data class NavigateToUser(val userEid: String) : NavigateTo()

/**
 * Opened with ACTION_VIEW, so the system chooses which app handles the URL.
 */
data class NavigateToUrl(val url: String) : NavigateTo()

data class NavigateToImagesScreen(val position: Int, val imageUrls: List<String>, val imageNames: List<String>) : NavigateTo()

/** The intent that opens [this] in [networkEid]; null for what the screen itself handles (closing, a failure). */
fun NavigateTo.toIntent(context: Context, networkEid: String): Intent? = when (this) {
    is NavigateToRecipients -> RecipientListActivity.getStartIntent(context, networkEid, messageEid)
    is NavigateToUser -> UserActivity.getStartIntent(context, networkEid, userEid)
    is NavigateToUrl -> Intent(Intent.ACTION_VIEW, Uri.parse(url))
    is NavigateToFilePreview -> FilePreviewActivity.getStartIntent(context, fileUrl, fileName, mimeType, this.networkEid)
    is NavigateToImagesScreen -> FullscreenImageActivity.getStartIntent(context, position, imageUrls, imageNames, null)
    is NavigateToEdit -> if (messageType == MessageModel.Type.NEWS) ComposeNewsActivity.editNewsIntent(context, networkEid, messageEid, null) else null
    is NavigateToUserFailed, is NavigateToCompose, CloseScreen -> null
}

/** [toIntent] for callers that pass the destination as an argument. */
@JvmName("intentOf")
fun toIntent(navigateTo: NavigateTo, context: Context, networkEid: String): Intent? = navigateTo.toIntent(context, networkEid)
