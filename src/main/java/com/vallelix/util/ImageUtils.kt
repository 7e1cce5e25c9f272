/*
 * Handles three jobs for images: taking a camera photo into an app-private file shared through a
 * FileProvider, opening image attachments from messages in a fullscreen viewer, and shrinking
 * images above a pixel limit before they are used. For capture, createEmptyPrivateImageFile makes
 * an empty jpg in the temp_images folder, getCaptureImageIntent passes its content URI to the
 * camera, and dispatchCaptureImageIntent starts the camera and returns the file so the caller can
 * read it when the result arrives. For resizing, only the bounds are read first; an image over the
 * limit is shrunk in 10% steps, decoded with power-of-two sampling, scaled to the exact size and
 * written as a JPEG into temp_image_files. Each of the two temp folders has its own delete method.
 */
package com.vallelix.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.module.data.model.api.response.MessageResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import nl.vallelix.spar.R

@SuppressWarnings("MagicNumber")
object ImageUtils {

    /**
     * Log tag used by every Logger.reportWarning call in this object; it is the fully qualified
     * class name.
     */
    val TAG: String = ImageUtils::class.java.name

    /**
     * Default request code; the caller's onActivityResult has to compare against the same value it
     * passed to dispatchCaptureImageIntent.
     */
    const val IMAGE_CAPTURE_REQUEST_CODE = 301
    /**
     * Counted as width times height with a strict less-than, so 5000x4000 (exactly 20,000,000
     * pixels) is already too large.
     */
    private const val IMAGE_MAX_RESOLUTION_IN_MP = 20_000_000 // 20MP

    /**
     * The file is still returned when no app can handle the intent, so the caller gets an empty
     * file in that case; null comes back only when creating the file throws IOException.
     */
    @JvmStatic
    @JvmOverloads
    fun dispatchCaptureImageIntent(activity: Activity, requestCode: Int = IMAGE_CAPTURE_REQUEST_CODE): File? {
        var pictureFile: File? = null
        var isProblemShown = false

        try {
            pictureFile = createEmptyPrivateImageFile(activity)
            val takePictureIntent = getCaptureImageIntent(activity, pictureFile)

            // resolveActivity gives null when no installed app handles ACTION_IMAGE_CAPTURE, and
            // the elvis branch then marks the problem; on success run returns Unit, which is
            // non-null, so the elvis branch is skipped.
            takePictureIntent.resolveActivity(activity.packageManager)?.run {
                activity.startActivityForResult(takePictureIntent, requestCode)
            } ?: run {
                Logger.reportWarning(TAG, "Problem taking a photo - cannot resolve Activity")
                isProblemShown = true
            }
        } catch (e: IOException) {
            Logger.reportWarning(TAG, "Problem taking a photo", e)
            isProblemShown = true
        }

        // Both failure paths only set the flag, so the toast appears once, after the try block.
        if (isProblemShown) {
            Toast.makeText(activity, R.string.ERROR_TAKING_PICTURE, Toast.LENGTH_LONG).show()
        }

        return pictureFile
    }

    /**
     * The camera writes the full-size photo to destinationFile through EXTRA_OUTPUT; the authority
     * string must be the same one used in getCaptureImageUri.
     */
    @JvmStatic
    fun getCaptureImageIntent(activity: Activity, destinationFile: File) =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                activity,
                "nl.vallelix.spar.fileprovider",
                destinationFile
            )
        )

    /**
     * Makes a new empty file on every call and returns only its content URI; the file stays in
     * temp_images until deleteTempFileProviderImagesFromDisk runs.
     */
    fun getCaptureImageUri(context: Context): Uri = FileProvider.getUriForFile(
        context,
        "nl.vallelix.spar.fileprovider",
        createEmptyPrivateImageFile(context)
    )

    /**
     * Important:
     * This file exists in a directory that has the access authority defined in {@link R.xml#file_paths}.
     * If you save the file outside that directory, Android initiates an IllegalArgumentException when you use it in getUriForFile().
     */
    @JvmStatic
    fun createEmptyPrivateImageFile(context: Context): File = File.createTempFile(
        createTempImageFileName(),
        ".jpg",
        getTempImagesFileProviderDir(context)
    )

    /**
     * The timestamp goes down to milliseconds; when the name is used with createTempFile, random
     * digits are added after the trailing underscore.
     */
    private fun createTempImageFileName(): String {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(Date())
        return "Image_" + timeStamp + "_"
    }

    /**
     * Asks the media scanner, through a broadcast with the file URI, to index the file at path so
     * it appears in the gallery.
     */
    private fun addImageToAndroidGallery(context: Context, path: String) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri = Uri.fromFile(File(path))
        mediaScanIntent.data = contentUri
        context.sendBroadcast(mediaScanIntent)
    }

    /**
     * Acts only when the current message has an image. The image attachments of all messages are
     * collected in order, and the index counts images only. For messages [text, image A, image B
     * (current)], the URLs are [A, B] and the index is 1. With fewer than two images, or when the
     * current file is not found, only the single image is opened.
     */
    @JvmStatic
    fun showFullScreenImages(context: Context, messages: List<MessageResponse>?, currentMessage: MessageResponse?) {
        if (currentMessage?.file?.type != MessageResponse.File.FileType.IMAGE) return

        val file = currentMessage?.file ?: return

        var currentMessageIndex = -1
        var currentMessageCounter = 0
        val imageFileUrls = ArrayList<String>()
        val imageFileNames = ArrayList<String>()

        messages?.forEach {
            val fileFromMessage = it.file
            if (fileFromMessage?.type == MessageResponse.File.FileType.IMAGE) {
                imageFileUrls.add(fileFromMessage.fileUrl)
                imageFileNames.add(fileFromMessage.filename)
                // Matching uses equals on the file object, and if several entries match, the last
                // one wins.
                if (fileFromMessage == file) {
                    currentMessageIndex = currentMessageCounter
                }
                // Only image messages increase the counter, so the index lines up with positions
                // in imageFileUrls.
                currentMessageCounter++
            }
        }

        val startIntent = if (imageFileUrls.size > 1 && currentMessageIndex != -1) {
            FullscreenImageActivity.getStartIntent(context, currentMessageIndex, imageFileUrls, imageFileNames, null)
        } else {
            FullscreenImageActivity.getStartIntent(context, file.fileUrl, file.filename, null)
        }

        context.startActivity(startIntent)
    }

    /**
     * Only entries directly inside temp_images are passed to deleteSafely; takeIf skips the work
     * when the path is not a directory.
     */
    @JvmStatic
    fun deleteTempFileProviderImagesFromDisk(appContext: Context) {
        val tempImageDir = getTempImagesFileProviderDir(appContext).takeIf { it.isDirectory }
        tempImageDir?.listFiles()?.forEach { deleteSafely(it) }
    }

    @JvmStatic
    fun deleteTempImageFilesFromDisk(appContext: Context) {
        val tempImageDir = getTempImageFilesDir(appContext).takeIf { it.isDirectory }
        tempImageDir?.listFiles()?.forEach { deleteSafely(it) }
    }

    /**
     * With inJustDecodeBounds only the header is read, so no pixel memory is used; any exception
     * is logged and thrown again to the caller.
     */
    @JvmStatic
    fun getImageWidthAndHeightFromUri(context: Context, imageUri: Uri): Pair<Int, Int> {
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(context.contentResolver.openInputStream(imageUri), null, options)
            return Pair(options.outWidth, options.outHeight)
        } catch (exception: Exception) {
            Logger.reportWarning(TAG, "Error getting image width and height from Uri", exception)
            throw exception
        }
    }

    @JvmStatic
    fun resizeImageToValidResolution(context: Context, imageUri: Uri): String {
        // Flow: read the bounds, return the input unchanged if it is under the limit, otherwise
        // compute a smaller size, decode and scale, save, then recycle the bitmap once it has been
        // written.
        try {
            // Get image width and height. Because of OOM we read image and resize without storing it in a bitmap
            val (width, height) = getImageWidthAndHeightFromUri(context, imageUri)

            // Return original image if the resolution is valid
            if (isImageResolutionValid(width, height)) return imageUri.toString()

            // Calculate smaller image size
            val resizeWidthAndHeight = calculateNewWidthAndHeight(width, height)
            // Get and resize bitmap
            val resizedBitmap = createResizedImageBitmap(
                context, imageUri, resizeWidthAndHeight.first, resizeWidthAndHeight.second
            )
            // Save resized bitmap to file
            val resizedBitmapFile = saveResizedImageBitmapToFile(context, resizedBitmap)

            // Recycle bitmap
            resizedBitmap.recycle()

            return Uri.fromFile(resizedBitmapFile).toString()
        } catch (exception: Exception) {
            Logger.reportWarning(TAG, "Error resizing image to valid resolution", exception)
            throw exception
        }
    }

    /**
     * Uses two decode passes. The bounds pass sets inSampleSize so the decoded bitmap is never
     * smaller than the target, and createScaledBitmap then gives the exact size. checkNotNull
     * throws when decoding returns null, and the caller logs and rethrows that.
     */
    private fun createResizedImageBitmap(context: Context, uri: Uri, width: Int, height: Int): Bitmap {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            // Inside apply, this is the Options object; use closes the stream after the bounds
            // pass.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, this) }
            inSampleSize = calculateInSampleSize(this, width, height)
            inJustDecodeBounds = false
        }
        val bitmap = checkNotNull(
            BitmapFactory.decodeStream(context.contentResolver.openInputStream(uri), null, options)
        )
        // Filtering is on, which smooths the downscale from the sampled size to the exact target.
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)

        // Recycle previous bitmap
        bitmap.recycle()
        return resizedBitmap
    }

    /**
     * Written at JPEG quality 100 into temp_image_files, which deleteTempImageFilesFromDisk
     * clears.
     */
    private fun saveResizedImageBitmapToFile(context: Context, bitmap: Bitmap): File {
        // Create file for resized bitmap
        val resizedBitmapFile = File(getTempImageFilesDir(context), createTempImageFileName() + ".jpg")

        // Write resized bitmap to file
        val outputStream = FileOutputStream(resizedBitmapFile)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        outputStream.close()

        return resizedBitmapFile
    }

    /**
     * The options passed in have been decoded with inJustDecodeBounds, so outWidth and outHeight
     * hold the original image size here.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, width: Int, height: Int): Int {
        val originalWidth = options.outWidth
        val originalHeight = options.outHeight

        // Double the sample size while both sides of the next sampled size still cover the target
        var inSampleSize = 1
        // Stops before either sampled side would fall below the target, so the decoded bitmap is
        // never smaller than the target. For 4000x3000 to 1000x750 it ends at 4, because
        // 4000/8 = 500 would be smaller.
        while ((originalWidth / (inSampleSize * 2)) >= width && (originalHeight / (inSampleSize * 2)) >= height) {
            inSampleSize *= 2
        }

        // Always a power of two and at least 1; it stays 1 when the target is as large as the
        // original.
        return inSampleSize
    }

    /**
     * Shrinks each side by 10% per step, rounding each time, until the pixel count is under the
     * limit. For example, 6000x4000 (24,000,000) becomes 5400x3600 (19,440,000) after one step.
     * The aspect ratio is kept up to rounding.
     */
    private fun calculateNewWidthAndHeight(width: Int, height: Int): Pair<Int, Int> {
        return if (isImageResolutionValid(width, height)) {
            Pair(width, height)
        } else {
            val resize = 0.9
            val newWidth = (width * resize).roundToInt()
            val newHeight = (height * resize).roundToInt()
            calculateNewWidthAndHeight(newWidth, newHeight)
        }
    }

    // For images from dispatchCaptureImageIntent
    private fun getTempImagesFileProviderDir(context: Context): File =
        File(context.filesDir, "temp_images").apply { mkdirs() }

    // For resized bitmap
    private fun getTempImageFilesDir(context: Context): File =
        File(context.filesDir, "temp_image_files").apply { mkdirs() }

    /**
     * Public so callers can test a size themselves; it uses the same strict comparison as the
     * resize path.
     */
    @JvmStatic
    fun isImageResolutionValid(width: Int, height: Int): Boolean =
        width * height < IMAGE_MAX_RESOLUTION_IN_MP
}
