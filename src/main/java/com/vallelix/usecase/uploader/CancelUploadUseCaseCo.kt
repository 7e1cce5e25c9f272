package com.vallelix.usecase.uploader

import javax.inject.Inject

/** Drops an upload from its draft (a file already sent stays unused on the server). */
class CancelUploadUseCaseCo @Inject constructor(private val uploadRepository: UploadRepository) {
    /**
     * Only the record goes; a running send continues, and its later setState finds no entry.
     */
    fun execute(uploadId: Long) = uploadRepository.delete(uploadId)
}
