/*
 * Registers an upload in UploadRepository as Uploading, then reads the file from its content Uri
 * and posts it as a multipart form to FileService. It stores Finished with the server's eid and
 * url, or Failed with the error. Callers get the id synchronously and follow the upload through
 * the repository, e.g. UploadRepository.finished(id).
 */
package com.vallelix.usecase.uploader

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.vallelix.api.webservice.FileService
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import javax.inject.Inject
import javax.inject.Singleton

/** Starts sending a picked file to the server; the upload's state in [UploadRepository] follows it. */
@Singleton
class StartUploadUseCaseCo @Inject constructor(
    private val context: Context,
    private val fileService: FileService,
    private val uploadRepository: UploadRepository,
) {
    /**
     * The scope lives as long as this singleton, so uploads outlive the screen that started them;
     * the IO dispatcher suits the blocking file read and request.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Returns the new upload's id at once; the file is read and sent in the background. */
    fun execute(fileUri: String, networkEid: String, messageEid: String, uploadType: String): Long {
        val uri = Uri.parse(fileUri)
        val name = displayName(uri)
        val id = uploadRepository.newId()
        // Saved before the launch so that observers find the upload as soon as its id is returned.
        uploadRepository.save(UploadModel(id, messageEid, fileUri, name, uploadType, 0, UploadModel.State.Uploading))
        scope.launch {
            val state = try {
                // The whole file is read into memory; a null stream throws here and so ends as a
                // Failed state.
                val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                val part = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(mime.toMediaTypeOrNull()))
                val answer = fileService.upload(networkEid, uploadType.toRequestBody("text/plain".toMediaTypeOrNull()), part)
                UploadModel.State.Finished(answer.eid, answer.url)
            } catch (e: Exception) {
                Logger.reportWarning(TAG, "Upload failed", e)
                UploadModel.State.Failed(e)
            }
            uploadRepository.setState(id, state)
        }
        return id
    }

    private fun displayName(uri: Uri): String =
        runCatching {
            // A failed query, no row or a null name falls back to the Uri's last segment, then to
            // "file".
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "file"

    private companion object {
        const val TAG = "StartUpload"
    }
}
