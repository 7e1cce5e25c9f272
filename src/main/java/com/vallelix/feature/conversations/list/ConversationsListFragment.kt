/*
 * Shows the conversation list in a Compose view and starts new conversations through a recipient
 * picker. View models come from an injected factory, so injection has to run before they are
 * created in onCreate. Once the view exists, the fragment registers its screen setup with an
 * activity-scoped bridge view model, reacts to the conversation FAB, observes UI state and
 * subscribes to an emitter. That subscription is resumed in onResume, paused in onPause and
 * dropped in onDestroyView. A state that yields a title opens the user picker, and the eids it
 * returns start a conversation thread.
 */
package com.vallelix.feature.conversations.list

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.tooling.preview.Preview
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.vallelix.feature.conversations.thread.ConversationThreadActivity
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.ui.compose.theme.VallelixTheme
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.viewmodel.FragmentBridgeViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R

class ConversationsListFragment : Fragment(), Observer<ConversationsListState> {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private lateinit var viewModel: ConversationsListViewModel
    private lateinit var fragmentBridgeViewModel: FragmentBridgeViewModel

    /**
     * Registered as a property initializer so it exists before the fragment is created. A
     * cancelled pick or a missing extra starts nothing, but an empty list still opens a thread.
     */
    private val selectRecipientLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult

        val intent = it.data
        val stringArrayList = intent?.getStringArrayListExtra("SELECTED_USERS_EIDS")

        stringArrayList?.let { recipientEids ->
            startActivity(
                ConversationThreadActivity.getConversationWithUsersIntent(
                    requireContext(),
                    recipientEids
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initViewModel, which reads the lateinit viewModelsFactory.
        AndroidSupportInjection.inject(this)
        initViewModel()
        // Runs once per fragment instance, not again when only the view is recreated from the back
        // stack.
        viewModel.loadConversations(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Ties disposal of the composition to the fragment's view lifecycle rather than to the
        // window.
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )

        setContent {
            VallelixTheme {
                ConversationsListContent(this@ConversationsListFragment)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fragmentBridgeViewModel.updateActivityConfiguration(
            navigationId = R.id.conversationListScreen,
            config = ActivityConfiguration(
                getString(R.string.MENU_ITEM_PRIVATE_MESSAGES),
                4.0f,
                FabState.SINGLE(FabAction.CONVERSATION),
                false,
                bottomNavigationVisibility = true
            )
        )

        // Only the conversation FAB action is handled here; other actions are ignored.
        fragmentBridgeViewModel.observeActivityCalls(viewLifecycleOwner) { events ->
            if (events.fabAction.get(events) == FabAction.CONVERSATION) viewModel.startNewConversation()
        }

        // The fragment is its own observer, and using viewLifecycleOwner stops delivery when the
        // view is destroyed.
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.subscribeToEmitter()
        viewModel.loadNewConversations()
    }

    override fun onResume() {
        super.onResume()
        viewModel.resumeSubscriptionToEmitter()
    }

    override fun onPause() {
        // Paused before super.onPause, the reverse of the resume order in onResume.
        viewModel.pauseSubscriptionToEmitter()
        super.onPause()
    }

    override fun onDestroyView() {
        viewModel.unsubscribeToEmitter()
        super.onDestroyView()
    }

    /**
     * Only the new-conversation part of the state is acted on; a null title means no picker is
     * opened.
     */
    override fun onChanged(state: ConversationsListState) {
        state.startNewConversation.get(state)?.let {
            openSelectRecipientsActivity(it)
        }
    }

    private fun openConversation(model: ConversationUiModel) {
        // A new local conversation with no otherUserEid gives a null intent, so nothing is
        // started.
        val intent = if (model.isNewLocalConversation) {
            model.otherUserEid?.let {
                ConversationThreadActivity.getConversationWithUsersIntent(requireContext(), listOf(it))
            }
        } else {
            ConversationThreadActivity.getExistingConversationIntent(requireContext(), model.eid)
        }

        intent?.let {
            startActivity(it)
        }
    }

    private fun openSelectRecipientsActivity(title: String) {
        val intent = SelectUsersActivity.newIntent(
            context = requireActivity(),
            networkEid = viewModel.networkEid,
            title = title
        )
        selectRecipientLauncher.launch(intent)
        // Applied right after launch so the picker slides in with these animations.
        requireActivity().overridePendingTransition(
            R.anim.activity_slide_in,
            R.anim.activity_slide_out
        )
    }

    private fun initViewModel() {
        // The owner decides the scope: this fragment for its own view model, and the activity for
        // the bridge view model shared with the host.
        fun <T : ViewModel> viewModelOf(owner: ViewModelStoreOwner, modelClass: Class<T>) =
            ViewModelProvider(owner, viewModelsFactory).get(modelClass)

        viewModel = viewModelOf(this, ConversationsListViewModel::class.java)
        fragmentBridgeViewModel = viewModelOf(
            requireActivity(),
            FragmentBridgeViewModel::class.java
        )
    }

    /**
     * Clicks in the preview go through openConversation; the group-child and load-more callbacks
     * do nothing.
     */
    @Preview
    @Composable
    private fun ConversationsListPreview(state: ConversationsListState) =
        ConversationsList(
            state = state,
            onConversationClick = { openConversation(it) },
            onConversationGroupChildClick = {},
            onLoadMore = {}
        )
}
