/*
 * Hosts FeedbackBottomSheet and shows no content of its own. getIntent puts a FeedbackType into an
 * extra, onCreate reads it back and shows the sheet for that type, and onDismiss finishes the
 * activity when the sheet reports through the listener.
 */
package com.vallelix.feature.feedback

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import nl.vallelix.vallelix.databinding.ActivityFeedbackTransparentBinding

class FeedbackTransparentActivity : AppCompatActivity(), FeedbackBottomSheet.FeedbackBottomSheetListener {

    private lateinit var binding: ActivityFeedbackTransparentBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFeedbackTransparentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // API 33 and up use the typed getter; older versions use the untyped getter with a safe
        // cast. The outer cast throws if the extra is missing or has the wrong type, so start this
        // activity with an intent from getIntent.
        val feedbackType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(KEY_FEEDBACK_TYPE, FeedbackType::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra(KEY_FEEDBACK_TYPE) as? FeedbackType
            } as FeedbackType
        FeedbackBottomSheet.showFragment(supportFragmentManager, feedbackType)
    }

    /**
     * The sheet calls this through FeedbackBottomSheetListener, and finishing here closes the host
     * together with the sheet.
     */
    override fun onDismiss() {
        finish()
    }

    companion object {
        private const val KEY_FEEDBACK_TYPE = "feedbackTypeKey"

        fun getIntent(
            context: Context,
            feedbackType: FeedbackType
        ): Intent {
            return Intent(context, FeedbackTransparentActivity::class.java).apply {
                putExtra(KEY_FEEDBACK_TYPE, feedbackType)
            }
        }
    }
}
