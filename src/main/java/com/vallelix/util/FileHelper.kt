package com.vallelix.util

import android.content.Context
import android.net.Uri
import java.io.File
import javax.inject.Inject

/** File work that needs a Context, for code that has none (interactors). */
class FileHelper @Inject constructor(private val context: Context) {

    /**
     * Takes a uri string, which is parsed as a Uri, not a file path.
     */
    fun getImageWidthAndHeightFromUri(imageUri: String): Pair<Int, Int> =
        ImageUtils.getImageWidthAndHeightFromUri(context, Uri.parse(imageUri))

    fun resizeImageToValidResolution(imageUri: String): String =
        ImageUtils.resizeImageToValidResolution(context, Uri.parse(imageUri))
}

/** Deletes [file] (a directory with its contents); a file that can't be deleted is left. */
fun deleteSafely(file: File) {
    // Exceptions are dropped as well; a failed delete can leave part of a directory behind.
    runCatching { file.deleteRecursively() }
}
