/*
 * Decodes the image at the source Uri and shows it. On Done it cuts the largest 16:9 region,
 * centred horizontally and starting at the top edge, writes it as a JPEG into the cache directory
 * and returns the file's Uri. If the image cannot be opened or decoded, the activity ends at once
 * with RESULT_CANCELED.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityImageCropperBinding

/**
 * Crops a picked cover image to the cover's shape, keeping its top centre as [com.vallelix.ui.view.CroppingImageView]
 * shows it; the cropped file's Uri comes back as the result's data.
 */
class ImageCropperActivity : AppCompatActivity() {

    private lateinit var binding: ActivityImageCropperBinding
    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageCropperBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.IMAGE_CROPPER_TITLE)
        val source = Uri.parse(intent.getStringExtra(SOURCE))
        // An exception while opening or decoding, or a null stream or bitmap, leaves bitmap null.
        bitmap = runCatching { contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
        bitmap?.let { binding.cropImageView.setImageBitmap(it) } ?: run {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        binding.doneButton.setOnClickListener { crop() }
    }

    private fun crop() {
        val image = bitmap ?: return
        // E.g. 1920x400: height = min(400, 1920*9/16 = 1080) = 400, width = min(1920, 400*16/9 =
        // 711) = 711, left edge (1920-711)/2 = 604. For 1000x1000 the height is 562 and the width
        // 999. Integer division rounds down, and coerceAtLeast(1) keeps tiny images from giving a
        // zero size.
        val height = minOf(image.height, image.width * COVER_HEIGHT / COVER_WIDTH).coerceAtLeast(1)
        val width = minOf(image.width, height * COVER_WIDTH / COVER_HEIGHT).coerceAtLeast(1)
        val cropped = Bitmap.createBitmap(image, (image.width - width) / 2, 0, width, height)
        // The timestamp gives each crop a new file name in the cache.
        val file = File(cacheDir, "cover_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        finish()
    }

    companion object {
        private const val SOURCE = "source"
        private const val COVER_WIDTH = 16
        private const val COVER_HEIGHT = 9
        private const val JPEG_QUALITY = 90

        fun getStartIntentForNewsCover(context: Context, source: String): Intent =
            Intent(context, ImageCropperActivity::class.java).putExtra(SOURCE, source)
    }
}
