/*
 * Converts the API's message responses into the UI models for update tiles and comments. toUpdate
 * and toComment share three helpers. options keeps only the option names that match an OptionType,
 * reactions turns per-type totals and the user's own reaction into a ReactionsUiModel, and
 * attachments groups images and labels files. A missing author yields a null eid and avatar and an
 * empty name, while an anonymized author is flagged rather than removed.
 */
package com.vallelix.ui.models

import android.webkit.MimeTypeMap
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.UploadResponse
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.util.FileUtils

/** Turns the API's messages into what the tiles, the detail screen and the comment rows show. */
object MessageUiMapper {

    /**
     * A locked message offers neither reacting nor commenting in its footer; the translation is
     * passed through unchanged.
     */
    fun toUpdate(message: MessageResponse, translation: Translation?): UpdateTileUiModel {
        val author = message.author
        return UpdateTileUiModel(
            eid = message.eid,
            authorEid = author?.eid,
            authorName = author?.fullName.orEmpty(),
            authorAvatar = author?.avatarUrl,
            authorState = if (author?.isAnonymized == true) AuthorState.ANONYMIZED else AuthorState.ACTIVE,
            recipientName = message.recipientName,
            body = BodyUiModel(message.body.orEmpty()),
            interactions = InteractionsUiModel(reactions(message), message.numComments, isReactable = !message.isLocked, isCommentable = !message.isLocked),
            hasOptions = message.options.isNotEmpty(),
            options = options(message),
            translation = translation,
            attachments = attachments(message.attachments),
            createdAt = message.createdAt,
            isEdited = message.isEdited,
            isLocked = message.isLocked,
            pinnedBy = message.pinnedBy,
        )
    }

    fun toComment(message: MessageResponse, translation: Translation?): CommentUiModel {
        val author = message.author
        return CommentUiModel(
            eid = message.eid,
            authorEid = author?.eid,
            authorName = author?.fullName.orEmpty(),
            authorAvatar = author?.avatarUrl,
            authorState = if (author?.isAnonymized == true) AuthorState.ANONYMIZED else AuthorState.ACTIVE,
            pronoun = null,
            body = BodyUiModel(message.body.orEmpty()),
            reactions = reactions(message),
            hasOptions = message.options.isNotEmpty(),
            options = options(message),
            translation = translation,
            attachments = attachments(message.attachments),
            createdAt = message.createdAt,
            isEdited = message.isEdited,
            isLocked = message.isLocked,
            isDeleted = message.isDeleted,
            isParentCommentDeleted = message.isParentCommentDeleted,
            numReplies = message.numReplies,
        )
    }

    /**
     * Names that match no OptionType are dropped, so this list can be shorter than
     * message.options, and hasOptions still follows the raw list.
     */
    private fun options(message: MessageResponse): List<OptionType> =
        message.options.mapNotNull { name -> OptionType.values().firstOrNull { it.name == name } }

    private fun reactions(message: MessageResponse): ReactionsUiModel {
        // When a type appears twice, associate keeps the last total; types other than the six read
        // below are left out of every count.
        val stats = message.reactionStats.orEmpty().associate { it.type to it.total }
        // Metadata whose hasReacted is false counts the same as no metadata.
        val mine = message.endUserMetadata?.takeIf { it.hasReacted }
        // A reaction type name that matches no ReactionType falls back to LIKE; reactionType stays
        // null only when the user has not reacted.
        return ReactionsUiModel(
            likeCount = stats["LIKE"] ?: 0,
            loveCount = stats["LOVE"] ?: 0,
            celebrateCount = stats["CELEBRATE"] ?: 0,
            laughCount = stats["LAUGH"] ?: 0,
            surprisedCount = stats["SURPRISED"] ?: 0,
            sadCount = stats["SAD"] ?: 0,
            isReacted = mine != null,
            reactionType = mine?.let { m -> ReactableModel.ReactionType.values().firstOrNull { it.name == m.reactionType } ?: ReactableModel.ReactionType.LIKE },
        )
    }

    /** Images (several become a gallery), then videos and files. */
    fun attachments(uploads: List<UploadResponse>): List<AttachmentUiModel> {
        // Image dimensions are not known here, so width and height are 0 and every preview URL is
        // the full image URL.
        val images = uploads.filter { it.type == "image" }.map {
            AttachmentUiModel.Image(it.url, it.name, it.url, it.url, it.url, 0f, 0f)
        }
        val others = uploads.filter { it.type != "image" }.map {
            if (it.type == "video") {
                // A video's own URL also serves as its hls stream, and it is never marked as
                // processing.
                AttachmentUiModel.Video(it.url, it.name, it.url, false, null, null, it.eid)
            } else {
                // The MIME type is guessed from the lower-cased extension, so "Report.PDF" is
                // looked up as "pdf"; a name without a dot passes an empty extension.
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.name.substringAfterLast('.', "").lowercase())
                AttachmentUiModel.File(it.url, it.name, mime, it.name, readableSize(it.size), FileUtils.getIconForMimeType(mime).smallIconResId)
            }
        }
        // A single image stays a plain Image and two or more become one Slider; images always come
        // before videos and files, whatever the upload order.
        return (if (images.size > 1) listOf(AttachmentUiModel.Slider(images)) else images) + others
    }

    /**
     * Examples: 500 gives "500 B", 1536 gives "1 KB" because of integer division, 3145728 gives
     * "3.0 MB", and zero or a negative size gives "". String.format uses the default locale, so
     * the decimal separator can vary.
     */
    private fun readableSize(bytes: Long): String = when {
        bytes <= 0 -> ""
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
    }
}
