/*
 * Requests from a composer's upload handling (UploadsAction) and the answers that come back
 * (UploadsResult), typed as the Action and Result of the viewmodel.rx package. Image work is
 * reported in its own results, separate from the generic Error.
 */
package com.vallelix.feature.uploads

import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Result

/** What a composer asks of its uploads. */
sealed class UploadsAction : Action {
    /**
     * taskType defaults to null, so callers that have no task type can leave it out.
     */
    data class UploadFile(
        val fileUri: String,
        val messageEid: String,
        val uploadType: String,
        val messageType: MessageModel.Type,
        val taskType: String? = null,
    ) : UploadsAction()

    /**
     * Names an upload by its numeric id, not by an eid.
     */
    data class DeleteUpload(val uploadId: Long) : UploadsAction()

    data class SendImageRemovedEvent(val uploadStatus: String, val messageType: String, val source: String) : UploadsAction()

    /** Images over the size limit are shrunk first. */
    data class UploadImages(val imageURIs: List<String>) : UploadsAction()

    data class ImageClick(val messageEid: String, val messageType: MessageModel.Type, val item: ComposeAttachmentUiModel) : UploadsAction()
}

sealed class UploadsResult : Result {
    /** All uploads, again on every change. */
    data class FilesUploaded(val uploads: List<UploadModel>) : UploadsResult()
    data class ImagesToUpload(val imageURIs: List<String>) : UploadsResult()
    data class ImagesResizing(val imageURIs: List<String>) : UploadsResult()
    /**
     * Unlike Error, a resize failure may carry no throwable.
     */
    data class ImageResizeError(val error: Throwable?) : UploadsResult()
    data class Error(val error: Throwable) : UploadsResult()
    /**
     * position is an index into urls and names, which pair up by index.
     */
    data class OpenImages(val urls: List<String>, val names: List<String>, val position: Int) : UploadsResult()
}
