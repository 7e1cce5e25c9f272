package com.vallelix.util

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.annotation.DrawableRes
import nl.vallelix.spar.R

/**
 * File helpers: picking a file or image from the device, downloading a file with the system's
 * download manager, and the icon for a file type.
 */
class FileUtils {

    /** The small icon of a kind of file. */
    enum class FileIcon(@get:DrawableRes val smallIconResId: Int) {
        IMAGE(android.R.drawable.ic_menu_gallery),
        VIDEO(android.R.drawable.ic_media_play),
        AUDIO(android.R.drawable.ic_lock_silent_mode_off),
        DOCUMENT(android.R.drawable.ic_menu_agenda),
        FILE(android.R.drawable.ic_menu_save)
    }

    companion object {
        /** The request code dispatchChooseFileIntentWithResult starts the picker with. */
        const val CHOOSE_FILE_REQUEST_CODE = 401

        /** Any openable file, through the system's document picker. */
        @JvmStatic
        fun createChooseFileIntentWithResult(activity: Activity): Intent {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            return Intent.createChooser(intent, null)
        }

        /** Starts the file picker; the result comes back under CHOOSE_FILE_REQUEST_CODE. */
        @JvmStatic
        fun dispatchChooseFileIntentWithResult(activity: Activity) {
            activity.startActivityForResult(createChooseFileIntentWithResult(activity), CHOOSE_FILE_REQUEST_CODE)
        }

        /** Starts an image picker; the result comes back under [requestCode]. */
        @JvmStatic
        fun dispatchChooseImageIntentWithResult(activity: Activity, requestCode: Int) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            activity.startActivityForResult(Intent.createChooser(intent, null), requestCode)
        }

        /**
         * Downloads [url] into the public Downloads folder as [fileName], with the system's download
         * notification. Without a mime type it is guessed from the file name.
         */
        @JvmStatic
        @JvmOverloads
        fun downloadFile(context: Context, url: String, fileName: String, mimeType: String? = null) {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (downloadManager == null) {
                Toast.makeText(context, R.string.ERROR_DOWNLOAD_FAILED, Toast.LENGTH_LONG).show()
                return
            }
            val type = mimeType ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName))
            try {
                val request = DownloadManager.Request(Uri.parse(url))
                    .setTitle(fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                type?.let(request::setMimeType)
                downloadManager.enqueue(request)
            } catch (e: IllegalArgumentException) {
                // Only http(s) urls can be downloaded.
                Logger.reportWarning("FileUtils", "Can't download $url", e)
                Toast.makeText(context, R.string.ERROR_DOWNLOAD_FAILED, Toast.LENGTH_LONG).show()
            }
        }

        @JvmStatic
        fun getIconForMimeType(mimeType: String?): FileIcon {
            val type = mimeType?.lowercase() ?: return FileIcon.FILE
            return when {
                type.startsWith("image/") -> FileIcon.IMAGE
                type.startsWith("video/") -> FileIcon.VIDEO
                type.startsWith("audio/") -> FileIcon.AUDIO
                type.startsWith("text/") || type == "application/pdf" || type.contains("document") ||
                    type.contains("msword") || type.contains("spreadsheet") || type.contains("presentation") -> FileIcon.DOCUMENT
                else -> FileIcon.FILE
            }
        }
    }
}
