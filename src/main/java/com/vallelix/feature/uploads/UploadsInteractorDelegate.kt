/*
 * Turns upload-related UI actions into result flows: it starts and cancels file uploads, checks
 * and resizes picked images, logs analytics events and builds gallery data for image clicks.
 * actionProcessor splits the incoming actions by type and routes each one to its own handler. It
 * then merges every handler's results into one stream. Blocking work runs on the injected IO
 * dispatcher.
 */
package com.vallelix.feature.uploads

import com.vallelix.dagger.IoDispatcher
import com.vallelix.extensions.filterSome
import com.vallelix.feature.tasks.compose.ComposeTaskRepository
import com.vallelix.feature.tasks.data.ResizeImageException
import com.vallelix.module.data.model.domain.AttachmentModel
import com.vallelix.module.data.model.domain.ImageModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.storage.repository.ComposeRepository
import com.vallelix.storage.repository.news.ComposeNewsRepository
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.usecase.uploader.CancelUploadUseCaseCo
import com.vallelix.usecase.uploader.StartUploadUseCaseCo
import com.vallelix.usecase.uploader.UploadRepository
import com.vallelix.util.FileHelper
import com.vallelix.util.ImageUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.CoInteractorDelegate
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withContext
import javax.inject.Inject

class UploadsInteractorDelegate @Inject constructor(
    private val startUploadUseCase: StartUploadUseCaseCo,
    private val uploadRepository: UploadRepository,
    private val cancelUploadUseCase: CancelUploadUseCaseCo,
    private val analyticsWrapper: AnalyticsWrapper,
    private val fileHelper: FileHelper,
    private val composeRepository: ComposeRepository,
    private val composeNewsRepository: ComposeNewsRepository,
    private val composeTaskRepository: ComposeTaskRepository,
    sharedStorageUtils: SharedStorageUtils,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) : CoInteractorDelegate<UploadsAction, UploadsResult> {

    /**
     * Read lazily on first use, which happens when an upload flow is collected; requireNotNull
     * throws IllegalArgumentException there if the shared value is null.
     */
    private val networkEid by lazy {
        requireNotNull(sharedStorageUtils.networkEid)
    }

    /**
     * Starts the upload, then watches that upload by its id and logs analytics on each emission.
     * Only Uploading or InProgress states switch the output to the full uploads list.
     * flatMapLatest restarts the list subscription on each such state, while the filtered-out
     * states leave the current one running. Errors here are not caught in this class and reach the
     * collector of actionProcessor.
     */
    private fun uploadFile(action: UploadsAction.UploadFile): Flow<UploadsResult> = flow {
        emit(startUploadUseCase.execute(action.fileUri, networkEid, action.messageEid, action.uploadType))
    }.flatMapLatest { uploadId ->
        uploadRepository.getUpload(uploadId)
    }.filterSome()
        .onEach { uploadModel -> sendAttachmentUploadDoneEvent(uploadModel, action.messageType, action.taskType) }
        .filter {
            it.state is UploadModel.State.Uploading || it.state is UploadModel.State.InProgress
        }
        .flatMapLatest {
            uploadRepository.getUploadsFlow()
        }
        .map {
            UploadsResult.FilesUploaded(it)
        }.flowOn(ioDispatcher)

    /**
     * Cancels the upload only as a side effect; the flow completes without emitting a result.
     */
    private fun deleteUpload(action: UploadsAction.DeleteUpload): Flow<UploadsResult> = flow<UploadsResult> {
        cancelUploadUseCase.execute(action.uploadId)
    }.flowOn(ioDispatcher)

    private suspend fun uploadImages(action: UploadsAction.UploadImages): Flow<UploadsResult> {
        // Splits the picked images into those with a valid resolution and those that need resizing
        val validateImagesFlow = flow {
            // This flow is cold and collected by both flows below, so the resolution check runs
            // once for each of them.
            emit(action.imageURIs.partition { isImageResolutionValid(it) })
        }

        val validImages = validateImagesFlow.flatMapLatest { (imagesInValidResolution, _) ->
            flowOf(UploadsResult.ImagesToUpload(imagesInValidResolution))
        }

        val resizedImages = validateImagesFlow.flatMapLatest { (imagesInValidResolution, imagesToResize) ->
            resizeAndUploadImages(imagesToResize, action, imagesInValidResolution)
        }

        // Example: A and B pass and C is too large, giving ImagesToUpload([A, B]), then
        // ImagesResizing([C]) and ImagesToUpload with C's resized URI. The order between the two
        // merged branches is not fixed. A failure ends the flow with one error result.
        return merge(validImages, resizedImages).catch { throwable ->
            when (throwable) {
                is ResizeImageException -> emit(UploadsResult.ImageResizeError(throwable.cause))
                else -> emit(UploadsResult.Error(throwable))
            }
        }
    }

    /**
     * Each branch collects the action flow on its own. flatMapMerge runs up to 50 handlers of one
     * type at once, and further actions wait. For clicks, flatMapLatest cancels an unfinished
     * lookup when a newer click arrives.
     */
    override fun actionProcessor(action: Flow<UploadsAction>): Flow<UploadsResult> = merge(
        action.filterIsInstance<UploadsAction.UploadFile>().flatMapMerge(50, ::uploadFile),
        action.filterIsInstance<UploadsAction.DeleteUpload>().flatMapMerge(50, ::deleteUpload),
        action.filterIsInstance<UploadsAction.SendImageRemovedEvent>().flatMapMerge(50, ::sendImageRemovedEvent),
        action.filterIsInstance<UploadsAction.UploadImages>().flatMapMerge(50, ::uploadImages),
        action.filterIsInstance<UploadsAction.ImageClick>().flatMapLatest { imageClick(it) }
    )

    /**
     * Logs only and emits nothing.
     */
    private fun sendImageRemovedEvent(action: UploadsAction.SendImageRemovedEvent): Flow<UploadsResult> = flow {
        analyticsWrapper.logEvent(
            Event.SimpleEvent(
                "Image Removed",
                mutableMapOf(
                    "Upload skipped" to (action.uploadStatus == "pending"),
                    "Upload status" to action.uploadStatus
                ).apply {
                    put("Content type", action.messageType)
                    put("Image source", action.source)
                }
            )
        )
    }

    /**
     * Called for every state the watched upload emits, so each Failed or Finished emission logs
     * one event.
     */
    private fun sendAttachmentUploadDoneEvent(
        uploadModel: UploadModel,
        messageType: MessageModel.Type,
        taskType: String? = null
    ) {
        val event = when (uploadModel.state) {
            is UploadModel.State.Failed -> {
                Event.SimpleEvent(
                    "Attachment upload success",
                    mutableMapOf(
                        "Upload status" to "Fail",
                        "Content type" to messageType.type.replaceFirstChar { it.uppercase() }
                    ).apply {
                        if (null != taskType) {
                            put("Task Type", taskType)
                        }
                    }
                )
            }
            is UploadModel.State.Finished -> {
                Event.SimpleEvent(
                    "Attachment upload success",
                    mutableMapOf(
                        "Upload status" to "Success",
                        "Content type" to messageType.type.replaceFirstChar { it.uppercase() }
                    ).apply {
                        if (null != taskType) {
                            put("Task Type", taskType)
                        }
                    }
                )
            }
            else -> null
        }
        event?.let { analyticsWrapper.logEvent(it) }
    }

    private suspend fun imageClick(action: UploadsAction.ImageClick): Flow<UploadsResult> = flow {
        emit(
            getAttachmentsAndUpload(action.messageEid, action.messageType).let { images ->
                val urls = images.map { it.second }
                val names = images.map { it.third }
                // Triples list attachments before uploads, and the index refers to that order. It
                // is -1 when no entry's id matches the clicked item.
                val focusPosition = images.indexOfFirst { it.first == action.item.id }
                UploadsResult.OpenImages(urls, names, focusPosition)
            }
        )
    }

    private suspend fun getAttachmentsAndUpload(
        messageEid: String,
        type: MessageModel.Type
    ): List<Triple<String, String, String>> = when (type) {
        MessageModel.Type.UPDATE,
        MessageModel.Type.COMMENT,
        MessageModel.Type.PRIVATE -> {
            // first() takes the current stored message and throws NoSuchElementException if the
            // flow ends without a value.
            val message = composeRepository.getMessageByEidFlow(messageEid).first()
            mapAttachmentModelToEidUrlAndName(message.attachments) + mapUploadsToEidUrlAndName(message.uploads)
        }
        MessageModel.Type.NEWS -> {
            val message = composeNewsRepository.getNewsByEidFlow(messageEid).first()
            mapAttachmentModelToEidUrlAndName(message.attachments) + mapUploadsToEidUrlAndName(message.uploads)
        }
        MessageModel.Type.TASK -> {
            val message = composeTaskRepository.getTaskByEidFlow(messageEid).first()
            mapAttachmentModelToEidUrlAndName(message.attachments) + mapUploadsToEidUrlAndName(message.uploads)
        }
        else -> {
            // Nothing in this class catches this, so it ends the click flow with an error.
            throw IllegalArgumentException("Unsupported message type: $type")
        }
    }

    private fun mapAttachmentModelToEidUrlAndName(
        attachments: List<AttachmentModel>
    ): List<Triple<String, String, String>> =
        attachments.filterIsInstance<ImageModel>().map { Triple(it.eid, it.url, it.name) }

    private fun mapUploadsToEidUrlAndName(uploads: List<UploadModel>): List<Triple<String, String, String>> =
        uploads.filter {
            // Only uploads whose type is exactly "image" are kept.
            it.uploadType == "image"
        }.map {
            // The numeric id is turned into text so it can be compared with the clicked item's id,
            // and the local URI serves as the URL.
            Triple(it.id.toString(), it.uri, it.name)
        }

    private fun resizeAndUploadImages(
        imagesToResize: List<String>,
        originalMessage: UploadsAction.UploadImages,
        imagesInValidResolution: List<String>
    ): Flow<UploadsResult> = flow {
        emit(resizeImagesToValidResolution(imagesToResize))
    }.flatMapLatest { resizedImages ->
        flowOf<UploadsResult>(UploadsResult.ImagesToUpload(resizedImages))
    }.onStart { emit(UploadsResult.ImagesResizing(imagesToResize)) }

    private suspend fun resizeImagesToValidResolution(imageURIs: List<String>): List<String> {
        try {
            return withContext(ioDispatcher) {
                // Every image is resized in one pass, so one failure discards the whole batch.
                imageURIs.map { fileHelper.resizeImageToValidResolution(it) }
            }
        } catch (e: Exception) {
            // Wrapping any failure lets uploadImages report it as ImageResizeError with the
            // original cause.
            throw ResizeImageException(e)
        }
    }

    private suspend fun isImageResolutionValid(imageURI: String): Boolean {
        try {
            return withContext(ioDispatcher) {
                // Reads width and height on the IO dispatcher, and a failure to read them is also
                // reported as a resize error.
                val imageWidthAndHeight = fileHelper.getImageWidthAndHeightFromUri(imageURI)

                ImageUtils.isImageResolutionValid(imageWidthAndHeight.first, imageWidthAndHeight.second)
            }
        } catch (e: Exception) {
            throw ResizeImageException(e)
        }
    }
}
