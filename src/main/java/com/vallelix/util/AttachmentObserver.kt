/*
 * Lets a lifecycle owner ask the system for an image, a video or any file, or for a camera capture
 * into a given Uri, and publishes each resulting Uri with its request type through
 * attachmentResult. Both launchers are registered on ON_CREATE, so the launch methods may be
 * called only after that event. Results arrive later through the registry callbacks, which post
 * them to the LiveData.
 */
package com.vallelix.util

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

class AttachmentObserver(
    private val registry: ActivityResultRegistry
) : LifecycleObserver {
    private lateinit var getContent: ActivityResultLauncher<String>
    private lateinit var takePicture: ActivityResultLauncher<Uri>
    /**
     * Set by each pickUp method just before launching and read in the get-content callback to tag
     * the result; it is -1 until the first pick. captureImage leaves it untouched because the
     * camera callback tags its own result as an image.
     */
    private var requestType = -1

    private val _resultToDispatch = MutableLiveData<AttachmentResult>()
    val attachmentResult: LiveData<AttachmentResult> = _resultToDispatch

    // Where the camera app writes the captured image
    private lateinit var imageDestinationPath: Uri

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        takePicture = registry.register(
            VALLELIX_TAKE_PICTURE_KEY,
            ActivityResultContracts.TakePicture()
        ) { isImageSaved ->
            if (isImageSaved) {
                _resultToDispatch.postValue(AttachmentResult(REQUEST_TYPE_IMAGE, imageDestinationPath))
            }
        }

        getContent = registry.register(
            VALLELIX_GET_CONTENT_KEY, ActivityResultContracts.GetContent()
        ) { attachmentUri ->
            attachmentUri?.let {
                _resultToDispatch.postValue(AttachmentResult(requestType, it))
            }
        }
    }

    fun captureImage(uri: Uri) {
        // Stored before launch because the TakePicture callback reports only a Boolean, not the
        // Uri.
        imageDestinationPath = uri
        takePicture.launch(imageDestinationPath)
    }

    fun pickUpImage() {
        requestType = REQUEST_TYPE_IMAGE
        getContent.launch("image/*")
    }

    fun pickUpVideo() {
        requestType = REQUEST_TYPE_VIDEO
        getContent.launch("video/*")
    }

    fun pickUpFile() {
        requestType = REQUEST_TYPE_FILE
        getContent.launch("*/*")
    }

    companion object {
        private const val VALLELIX_GET_CONTENT_KEY = "vallelixGetContent"
        private const val VALLELIX_TAKE_PICTURE_KEY = "vallelixTakePicture"

        const val REQUEST_TYPE_IMAGE = 0
        const val REQUEST_TYPE_VIDEO = 1
        const val REQUEST_TYPE_FILE = 2
    }

    class AttachmentResult(val requestType: Int, val uri: Uri)
}
