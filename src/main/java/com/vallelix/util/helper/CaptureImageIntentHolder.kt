/*
 * Keeps the private file a camera photo is written to, so the photo outlives activity recreation.
 * createCaptureIntent makes the file and the intent, saveState and restoreState carry its path
 * through a Bundle, and clear forgets it.
 */
package com.vallelix.util.helper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.vallelix.util.ImageUtils
import java.io.File

/** The camera intent and the file the photo is to be written to, kept across recreation. */
class CaptureImageIntentHolder {

    var destinationFile: File? = null
        private set

    fun createCaptureIntent(activity: Activity): Intent {
        val file = ImageUtils.createEmptyPrivateImageFile(activity)
        destinationFile = file
        return ImageUtils.getCaptureImageIntent(activity, file)
    }

    fun clear() {
        destinationFile = null
    }

    fun saveState(outState: Bundle) {
        // Nothing is stored when no capture is pending, so restoreState then sets null.
        destinationFile?.let { outState.putString(KEY, it.path) }
    }

    fun restoreState(state: Bundle) {
        destinationFile = state.getString(KEY)?.let(::File)
    }

    private companion object {
        const val KEY = "CaptureImageIntentHolder.file"
    }
}
