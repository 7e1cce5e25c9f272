/*
 * Plays one video in a VideoView with the system playback controls. The start intent carries a
 * title and one or two addresses, and the stream address wins when it is present. Once the player
 * is prepared, the progress bar hides and playback starts by itself.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import nl.vallelix.vallelix.databinding.ActivityVideoBinding

/** Plays a message's video: its stream when there is one, else the file. */
class VideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = intent.getStringExtra(VIDEO_NAME)
        // Prefers the HLS extra; the progressive factory never sets it, so that path plays the
        // URL.
        val address = intent.getStringExtra(VIDEO_HLS) ?: intent.getStringExtra(VIDEO_URL)
        // The controller is anchored to the video view so that its controls sit over the video.
        binding.videoView.setMediaController(MediaController(this).also { it.setAnchorView(binding.videoView) })
        binding.videoView.setVideoURI(Uri.parse(address))
        // Both hiding the spinner and starting playback wait until the player reports it is
        // prepared.
        binding.videoView.setOnPreparedListener { binding.videoProgressBar.hide(); binding.videoView.start() }
    }

    companion object {
        private const val VIDEO_HLS = "VIDEO_HLS"
        private const val VIDEO_URL = "VIDEO_URL"
        private const val VIDEO_NAME = "VIDEO_NAME"

        @JvmStatic
        fun getStartIntentForHls(context: Context, hls: String, url: String?, name: String?): Intent =
            Intent(context, VideoActivity::class.java)
                .putExtra(VIDEO_HLS, hls)
                .putExtra(VIDEO_URL, url)
                .putExtra(VIDEO_NAME, name)

        /** A video file played as it downloads; [posterUri] (its name) titles the screen. */
        @JvmStatic
        fun getStartIntentForProgressive(context: Context, url: String, posterUri: String?): Intent =
            Intent(context, VideoActivity::class.java)
                .putExtra(VIDEO_URL, url)
                .putExtra(VIDEO_NAME, posterUri)
    }
}
