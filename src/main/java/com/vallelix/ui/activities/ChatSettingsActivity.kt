/*
 * Shows one conversation's mute switch and keeps it in step with the server. On create it reads
 * the conversation's muted flag through ChatRepository and shows it. Each tap by the user sends
 * the new value, then shows the value the server returns. The `showing` flag lets the change
 * listener tell its own updates from the user's, so showing a server value sends no request. The
 * switch stays disabled while a request runs, and show() enables it again.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.vallelix.storage.repository.ChatRepository
import dagger.android.AndroidInjection
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityChatSettingsBinding
import javax.inject.Inject

/** A conversation's settings: muting its notifications on the server. */
class ChatSettingsActivity : AppCompatActivity() {

    @Inject
    lateinit var chatRepository: ChatRepository

    private lateinit var binding: ActivityChatSettingsBinding
    /**
     * True only while show() sets the switch, so the change listener skips that change.
     */
    private var showing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // dagger-android injection comes before super.onCreate, so chatRepository is set before
        // anything below uses it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityChatSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.CONVERSATION_OPTION_SETTINGS)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Both extras are required: newIntent always puts them, and a missing one throws here.
        val networkEid = intent.getStringExtra(EXTRA_NETWORK_EID)!!
        val conversationEid = intent.getStringExtra(EXTRA_CONVERSATION_EID)!!
        lifecycleScope.launch {
            try {
                // If this fails, only a toast shows, and the switch keeps its layout's initial
                // state.
                show(chatRepository.getConversation(networkEid, conversationEid).muted)
            } catch (e: Exception) {
                Toast.makeText(this@ChatSettingsActivity, R.string.GENERAL_ERROR, Toast.LENGTH_SHORT).show()
            }
        }
        binding.muteSwitch.setOnCheckedChangeListener { _, muted ->
            if (showing) return@setOnCheckedChangeListener
            // Disabled until show() runs, so a second tap cannot start another request while one
            // is in flight.
            binding.muteSwitch.isEnabled = false
            lifecycleScope.launch {
                try {
                    show(chatRepository.setMuted(networkEid, conversationEid, muted).muted)
                } catch (e: Exception) {
                    // On failure the switch goes back to its value before the tap (!muted),
                    // through show so no new request goes out.
                    show(!muted)
                    Toast.makeText(this@ChatSettingsActivity, R.string.GENERAL_ERROR, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Shows the server's setting without sending it back. */
    private fun show(muted: Boolean) {
        showing = true
        // Setting isChecked calls the change listener at once, which returns early because showing
        // is true.
        binding.muteSwitch.isChecked = muted
        showing = false
        binding.muteSwitch.isEnabled = true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_NETWORK_EID = "network_eid"
        private const val EXTRA_CONVERSATION_EID = "conversation_eid"

        fun newIntent(context: Context, networkEid: String, conversationEid: String): Intent =
            Intent(context, ChatSettingsActivity::class.java)
                .putExtra(EXTRA_NETWORK_EID, networkEid)
                .putExtra(EXTRA_CONVERSATION_EID, conversationEid)
    }
}
