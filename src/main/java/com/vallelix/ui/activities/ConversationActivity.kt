/*
 * Redirects launches of this legacy chat screen to ConversationThreadActivity using the
 * CONVERSATION_ID extra, and always finishes itself.
 */
package com.vallelix.ui.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.vallelix.feature.conversations.thread.ConversationThreadActivity
import com.vallelix.util.Logger

import dagger.android.AndroidInjection

import javax.inject.Inject

class ConversationActivity : AppCompatActivity() {
    @Inject
    lateinit var logger: Logger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must happen before logger is used below, otherwise the lateinit access throws.
        AndroidInjection.inject(this)
        logger.tag = "ConversationActivity"
        logger.report("Attempted to start the old ReactNative chat. Redirecting to ConversationThreadActivity...")
        val conversationId = intent.getStringExtra("CONVERSATION_ID")
        // Without an id there is no conversation to open, so the activity just closes.
        if (conversationId == null) {
            finish()
        } else {
            startActivity(ConversationThreadActivity.getExistingConversationIntent(this, conversationId))
            finish()
        }
    }
}
