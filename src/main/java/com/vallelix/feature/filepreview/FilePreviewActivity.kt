package com.vallelix.feature.filepreview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.util.FileUtils
import com.vallelix.util.NetworkColorUtils
import nl.vallelix.vallelix.databinding.ActivityFilePreviewBinding

/** A file of a message: its name and kind, to download or open in another app. */
class FilePreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityFilePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The url is required (this throws without it). An absent name shows as empty, and the
        // MIME type may be null.
        val url = intent.getStringExtra(FILE_URL)!!
        val name = intent.getStringExtra(FILE_NAME).orEmpty()
        val mimeType = intent.getStringExtra(MIME_TYPE)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = name
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)
        // A null MIME type is passed on to FileUtils as is.
        binding.fileIconImageView.setImageResource(FileUtils.getIconForMimeType(mimeType).smallIconResId)
        binding.fileNameTextView.text = name
        binding.fileTypeTextView.text = mimeType.orEmpty()
        // Unlike the options sheet, the screen stays open after a download starts.
        binding.downloadButton.setOnClickListener { FileUtils.downloadFile(this, url, name, mimeType) }
        binding.openButton.setOnClickListener {
            startActivityOrInform(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mimeType ?: "*/*"))
        }
    }

    /**
     * Up closes this screen instead of navigating to a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val FILE_URL = "FILE_URL"
        private const val FILE_NAME = "FILE_NAME"
        private const val MIME_TYPE = "MIME_TYPE"
        private const val NETWORK_EID = "NETWORK_EID"

        /**
         * FILE_URL must be set, since onCreate throws without it; the MIME type may be null.
         */
        @JvmStatic
        fun getStartIntent(context: Context, fileUrl: String, fileName: String, mimeType: String?, networkEid: String): Intent =
            Intent(context, FilePreviewActivity::class.java)
                .putExtra(FILE_URL, fileUrl)
                .putExtra(FILE_NAME, fileName)
                .putExtra(MIME_TYPE, mimeType)
                .putExtra(NETWORK_EID, networkEid)
    }
}
