package com.vallelix.ui.models

import com.vallelix.module.data.model.api.response.FileResponse

/** A row of a list of files: a folder, or a file with its address and type. */
data class FileUiModel(
    val eid: String,
    val title: String,
    val url: String?,
    val mimeType: String?,
    val isFolder: Boolean,
) {
    /**
     * Only a type starting with "image/" counts; a null type gives false.
     */
    val isImage: Boolean get() = mimeType?.startsWith("image/") == true
}

fun FileResponse.toUiModel() = FileUiModel(eid, name, url, mimeType, isFolder)
