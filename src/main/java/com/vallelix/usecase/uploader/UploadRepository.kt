/*
 * Holds every upload of every draft as one immutable list in a StateFlow. Each write replaces the
 * list through update, so writes from the upload coroutines don't lose each other's changes. Ids
 * come from a counter starting at 1 and are unique only within this process.
 */
package com.vallelix.usecase.uploader

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.domain.UploadModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton

/** The uploads of all drafts, in memory. */
@Singleton
class UploadRepository @Inject constructor() {

    private val ids = AtomicLong()
    private val uploads = MutableStateFlow<List<UploadModel>>(emptyList())

    fun newId(): Long = ids.incrementAndGet()

    fun getUploadsFlow(): Flow<List<UploadModel>> = uploads

    /**
     * Emits an empty Optional once the upload is gone, and emits only when its entry changes by
     * equals.
     */
    fun getUpload(id: Long): Flow<Optional<UploadModel>> =
        uploads.map { list -> list.firstOrNull { it.id == id }.toOptional() }.distinctUntilChanged()

    /** Waits until upload [id] has finished or failed, then forgets it. */
    suspend fun finished(id: Long): UploadModel = getUpload(id)
        .first { (it.toNullable()?.state).let { s -> s is UploadModel.State.Finished || s is UploadModel.State.Failed } }
        .toNullable()!!.also { delete(id) }

    /**
     * Saving an id that already exists replaces that entry and moves it to the end of the list.
     */
    fun save(upload: UploadModel) = uploads.update { list -> list.filter { it.id != upload.id } + upload }

    fun setState(id: Long, state: UploadModel.State) =
        uploads.update { list -> list.map { if (it.id == id) it.copy(state = state) else it } }

    fun delete(id: Long) = uploads.update { list -> list.filter { it.id != id } }

    fun deleteUploadsOf(messageEid: String) = uploads.update { list -> list.filter { it.messageEid != messageEid } }
}
