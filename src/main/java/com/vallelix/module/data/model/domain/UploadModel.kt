package com.vallelix.module.data.model.domain

/** A file being sent to the server for a message; [uploadType] is "image", "video" or "file". */
data class UploadModel(
    val id: Long,
    val messageEid: String,
    val uri: String,
    val name: String,
    val uploadType: String,
    val size: Long,
    val state: State,
) {
    /**
     * Pending and Uploading are singletons and compare by identity. The data classes compare by
     * value, so two InProgress(40) are equal.
     */
    sealed class State {
        object Pending : State()
        object Uploading : State()
        /**
         * Percent as an Int, for example 40 for 40 %.
         */
        data class InProgress(val percent: Int) : State()
        /** Done: the server keeps the file as [attachmentEid], served at [url]. */
        data class Finished(val attachmentEid: String, val url: String) : State()
        /**
         * Keeps the exception that ended the upload.
         */
        data class Failed(val error: Throwable) : State()
    }
}
