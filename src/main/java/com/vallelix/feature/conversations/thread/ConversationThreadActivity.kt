/*
 * Shows one conversation thread as a Compose screen, opened either for an existing conversation id
 * or for a list of user ids that the view model turns into a conversation. onCreate injects
 * dependencies, builds the view model, reads the ids from saved state or the intent, rejects
 * both-or-neither, and starts loading. It then sets Compose content that observes viewState. Each
 * emitted state first goes through handleState, which consumes one-shot events (upgrade, profile,
 * settings, leave), and is then rendered. Taps from the screen and from the options fragment are
 * forwarded to the view model, and the id fields are written back on save so a recreated activity
 * reopens the same thread.
 */
package com.vallelix.feature.conversations.thread

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.lifecycle.ViewModelProvider
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.options.ConversationOptionsFragment
import com.vallelix.feature.options.ConversationOptionsFragment.ConversationOptionListener
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.ui.activities.ChatSettingsActivity
import com.vallelix.ui.compose.theme.VallelixTheme
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.util.FileUtils
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.hideSoftKeyboard
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.spar.R

class ConversationThreadActivity :
    AppCompatActivity(), ConversationOptionsFragment.ConversationOptionListener {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var networkRepository: NetworkRepositoryCo

    /**
     * Starts as the extra, then follows the eid of whatever conversation the state carries (see
     * handleState), so later profile and leave actions use the loaded conversation.
     */
    private var conversationEid: String? = null
    /**
     * Non-null only for a thread started from users; cleared once the view model reports the real
     * conversation.
     */
    private var userEids: ArrayList<String>? = null

    private lateinit var viewModel: ConversationThreadViewModel
    /**
     * False while the thread was started from user ids; it gates saving the conversation id so a
     * restored activity never gets both extras, which onCreate would reject.
     */
    private var isRealConversation = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before initViewModel, which reads the injected factory.
        AndroidInjection.inject(this)
        NetworkColorUtils.setStatusBarColor(this)

        initViewModel()
        restoreStateOrLoadFromIntent(savedInstanceState, intent)

        val hasStartUsers = !userEids.isNullOrEmpty()
        val hasExistingConversation = !conversationEid.isNullOrEmpty()
        // Exactly one source is allowed: no extras gives false == false, and both extras gives
        // true == true, and either case throws.
        if (hasStartUsers == hasExistingConversation) {
            throw IllegalArgumentException(
                "Only one of the extras $EXTRA_USER_EIDS and $EXTRA_CONVERSATION_EID must be set."
            )
        }

        if (!userEids.isNullOrEmpty()) {
            isRealConversation = false
            viewModel.loadOrStartConversationWithUsers(userEids!!)
        } else if (!conversationEid.isNullOrEmpty()) {
            // The initial load passes false; onLoadMore in Content passes true for further pages.
            viewModel.initConversation(conversationEid!!)
            viewModel.loadMessages(conversationEid!!, false)
        }

        // This check runs after the view model calls above, so those requests are already issued
        // when the activity finishes here.
        val networkEid = networkRepository.getActiveNetwork()?.eid
            ?: run {
                // Without an active network there is nothing to show
                finish()
                return
            }

        setContentView(
            ComposeView(this).apply {
                setContent {
                    ContentContainer(networkEid)
                }
            }
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(EXTRA_USER_EIDS, userEids)
        // Only the id kind that matches the current mode is saved, keeping the one-source rule in
        // onCreate true after recreation.
        if (isRealConversation) {
            outState.putString(EXTRA_CONVERSATION_EID, conversationEid)
        }
    }

    /**
     * This two-argument overload is the variant used for persistable activities; the one-argument
     * overload above covers ordinary activities.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putStringArrayList(EXTRA_USER_EIDS, userEids)

        if (isRealConversation) {
            outState.putString(EXTRA_CONVERSATION_EID, conversationEid)
        }

        super.onSaveInstanceState(outState, outPersistentState)
    }

    private fun restoreStateOrLoadFromIntent(savedInstanceState: Bundle?, intent: Intent) {
        // A saved bundle replaces the intent entirely, so both fields always come from the same
        // source.
        val source = savedInstanceState ?: intent.extras
        userEids = source?.getStringArrayList(EXTRA_USER_EIDS)
        conversationEid = source?.getString(EXTRA_CONVERSATION_EID)
    }

    @Composable
    private fun ContentContainer(networkEid: String) {
        VallelixTheme {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colors.background
            ) {
                val state by viewModel.viewState.observeAsState()
                // Nothing is drawn until the view model emits its first state.
                val viewState = state ?: return@Surface
                // Runs inside composition, so its side effects happen before Content renders this
                // same state.
                handleState(viewState)
                Content(viewState, networkEid = networkEid)
            }
        }
    }

    /**
     * Renders the thread with the sample states from ConversationThreadStateProvider and no-op
     * callbacks.
     */
    @Composable
    private fun ConversationThreadPreview(
        @PreviewParameter(ConversationThreadStateProvider::class) state: ConversationThreadState
    ) {
        VallelixTheme {
            ConversationThread(
                state = state,
                networkEid = "Network:1",
                onNavigateUp = { },
                onAttachmentClick = { imageClick -> },
                onUriClick = { link -> },
                onLoadMore = { },
                onOptionsClick = { },
                onTitleClick = { }
            )
        }
    }

    @Composable
    internal fun Content(viewState: ConversationThreadState, networkEid: String) {
        ConversationThread(
            state = viewState,
            networkEid = networkEid,
            onNavigateUp = {
                hideSoftKeyboard()
                finish()
            },
            onAttachmentClick = { handleAttachmentClick(it) },
            onUriClick = { uri -> startActivityOrInform(Intent(Intent.ACTION_VIEW, uri)) },
            onLoadMore = { viewModel.loadMessages(it, true) },
            onOptionsClick = { openOptions(showLeave = viewState.conversation?.isOneOnOne == false) },
            onTitleClick = { conversationEid?.let { viewModel.openUserProfile(it) } }
        )
    }

    // Consumes the one-shot events of the state
    internal fun handleState(viewState: ConversationThreadState): Unit? {
        viewState.conversation?.eid?.let {
            conversationEid = it
        }
        // Switches the fields from user mode to conversation mode so the next save stores the
        // conversation id instead of the user ids.
        viewState.upgradeToRealConversation.get(viewState)?.let { eid ->
            upgradeArgumentsToRealConversation(eid)
        }
        viewState.openUserProfile.get(viewState)?.let {
            openUserProfile(it.first, it.second)
        }
        // The settings event is dropped if the state has no conversation eid yet.
        viewState.openConversationSettings.get(viewState)?.let { networkEid ->
            viewState.conversation?.eid?.let { conversationEid ->
                openConversationSettings(networkEid, conversationEid)
            }
        }
        // Returns Unit only when the leave event fired, which shows the toast and closes the
        // screen; otherwise it returns null.
        return viewState.leaveConversation.get(viewState)?.let {
            Toast.makeText(
                this,
                R.string.CONVERSATION_ACTIVE_USER_LEFT,
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    private fun upgradeArgumentsToRealConversation(eid: String) {
        // After this, onSaveInstanceState writes a null user list and the conversation id.
        isRealConversation = true
        userEids = null
        conversationEid = eid
    }

    internal fun openOptions(showLeave: Boolean) {
        val optionsFragment = ConversationOptionsFragment.newInstance(showLeave)
        // Routes the chosen action back to onConversationActionSelected.
        optionsFragment.setListener(this)
        optionsFragment.show(supportFragmentManager, ConversationOptionsFragment.TAG)
    }

    override fun onConversationActionSelected(action: ConversationOptionListener.Action) {
        when (action) {
            ConversationOptionListener.Action.VIEW_PROFILE -> {
                // Goes through the view model; UserActivity is started only from handleState's
                // openUserProfile event.
                conversationEid?.let { viewModel.openUserProfile(it) }
            }

            ConversationOptionListener.Action.SETTINGS -> {
                viewModel.openConversationSettings()
            }

            ConversationOptionListener.Action.LEAVE -> {
                // Leaving needs a known eid and is confirmed by a dialog first.
                conversationEid?.also { leaveConversation(it) }
            }

            else -> {}
        }
    }

    private fun openUserProfile(networkEid: String, conversationEid: String) {
        startActivity(UserActivity.getStartIntent(this, networkEid, conversationEid))
    }

    internal fun openConversationSettings(networkEid: String, conversationEid: String) {
        startActivity(ChatSettingsActivity.newIntent(this, networkEid, conversationEid))
    }

    private fun leaveConversation(eid: String) {
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).apply {
            setMessage(R.string.CONVERSATION_CONFIRM_LEAVE)
            // The view model is asked to leave only on confirm; the result arrives as the
            // leaveConversation event in handleState.
            setPositiveButton(getString(R.string.ACTION_LEAVE)) { _, _ ->
                viewModel.leaveConversation(eid)
            }
            // A null listener just dismisses the dialog.
            setNegativeButton(getString(R.string.ACTION_CANCEL), null)
        }
        builder.create().show()
    }

    private fun handleAttachmentClick(model: AttachmentUiModel) {
        when (model) {
            is AttachmentUiModel.File -> {
                // File attachments without a URL are ignored silently.
                val fileUrl = model.fileUrl ?: return
                FileUtils.downloadFile(this, fileUrl, model.fileName)
            }

            is AttachmentUiModel.Image -> {
                openFullScreenImageActivity(model)
            }

            else -> {
                // Any other attachment subtype is only reported, not opened.
                Logger.reportWarning(
                    ConversationThreadActivity::class.simpleName,
                    "Unhandled attachment type for conversations: ${model.javaClass.simpleName}"
                )
            }
        }
    }

    private fun openFullScreenImageActivity(image: AttachmentUiModel.Image) {
        startActivity(
            FullscreenImageActivity.getStartIntent(
                this,
                image.url,
                image.name,
                MessageModel.Type.PRIVATE
            )
        )
    }

    private fun initViewModel() {
        viewModel =
            ViewModelProvider(this, viewModelsFactory).get(ConversationThreadViewModel::class.java)
    }

    companion object {

        /**
         * These keys are shared by the launch intents and the saved instance state.
         */
        private const val EXTRA_CONVERSATION_EID = "conversation_eid"
        private const val EXTRA_USER_EIDS = "user_eids"

        /**
         * Each launch should use exactly one of these two factories, matching the check in
         * onCreate.
         */
        fun getExistingConversationIntent(
            context: Context,
            conversationEid: String
        ): Intent {
            return Intent(
                context,
                ConversationThreadActivity::class.java
            ).putExtra(EXTRA_CONVERSATION_EID, conversationEid)
        }

        fun getConversationWithUsersIntent(context: Context, userEids: List<String>): Intent {
            return Intent(
                context,
                ConversationThreadActivity::class.java
            ).putExtra(EXTRA_USER_EIDS, ArrayList(userEids))
        }
    }
}
