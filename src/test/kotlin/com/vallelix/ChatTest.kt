/*
 * Robolectric tests of the chat screens against a stub server. Each test signs in to the north
 * store, then drives the conversation list, thread, composer and options through their views and
 * view models. They check both the state shown on screen and the JSON the stub server holds.
 * Loading and sending are asynchronous, so the helpers wait on view-model state with waitUntil and
 * let pending work run with AppHost.idle.
 */
package com.vallelix

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.JsonObject
import com.vallelix.feature.conversations.list.ConversationsListFragment
import com.vallelix.feature.conversations.list.ConversationsListViewModel
import com.vallelix.feature.conversations.thread.ConversationThreadActivity
import com.vallelix.feature.conversations.thread.ConversationThreadState
import com.vallelix.feature.conversations.thread.ConversationThreadViewModel
import com.vallelix.feature.options.ConversationOptionsFragment
import com.vallelix.feature.options.ConversationOptionsFragment.ConversationOptionListener.Action
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.host.AppHost
import com.vallelix.host.StubChatRoutes
import com.vallelix.ui.activities.ChatSettingsActivity
import com.vallelix.ui.activities.ConversationActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.view.FabAction
import com.vallelix.viewmodel.FragmentBridgeViewModel
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ChatTest : AppTestBase() {
    /**
     * Opened fresh before each test.
     */
    private lateinit var main: MainActivity

    @Before
    fun signIn() {
        main = openNorthStore()
    }

    /**
     * Reads the stub's stored conversation, so tests can check what the server received; first
     * throws when the eid is absent.
     */
    private fun conversation(eid: String): JsonObject =
        StubChatRoutes.chat(server).getAsJsonArray("conversations").map { it.asJsonObject }.first { it["eid"].asString == eid }

    /**
     * Returns only after the thread's conversation has loaded.
     */
    private fun thread(intent: Intent): ConversationThreadActivity = AppHost.start<ConversationThreadActivity>(intent).also { activity ->
        waitUntil { state(activity).conversation != null }
    }

    private fun open(eid: String) = thread(ConversationThreadActivity.getExistingConversationIntent(AppHost.app(), eid))

    /**
     * Without a factory this returns the view model the activity already created.
     */
    private fun viewModel(activity: ConversationThreadActivity) = ViewModelProvider(activity)[ConversationThreadViewModel::class.java]

    /**
     * The !! assumes the view model has already emitted a state.
     */
    private fun state(activity: ConversationThreadActivity): ConversationThreadState = viewModel(activity).viewState.value!!

    private fun composer(activity: FragmentActivity): ComposeCommentFragment {
        // The fragment view must be shown before it is cast and used.
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView)?.view?.isShown == true }
        return activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView) as ComposeCommentFragment
    }

    /**
     * Idling after setText lets the text change be handled before the send click.
     */
    private fun Fragment.send(text: String) {
        requireView().findViewById<EditText>(R.id.commentContentEditText).setText(text)
        AppHost.idle()
        requireView().findViewById<android.view.View>(R.id.commentSendImageButton).performClick()
        AppHost.idle()
    }

    /**
     * Opens the chat tab and finds the list fragment as the nav host's primary fragment. Using the
     * fragment's own factory returns its existing view model.
     */
    private fun listScreen(): ConversationsListViewModel {
        main.click(R.id.conversationListScreen)
        val host = main.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().single()
        val fragment = host.childFragmentManager.primaryNavigationFragment as ConversationsListFragment
        return ViewModelProvider(fragment, fragment.viewModelsFactory)[ConversationsListViewModel::class.java]
    }

    private fun ConversationsListViewModel.state(): com.vallelix.feature.conversations.list.ConversationsListState {
        var current: com.vallelix.feature.conversations.list.ConversationsListState? = null
        // Relies on LiveData passing its current value straight away to an active owner, so
        // current is set before it is read.
        observeUiState(main) { current = it }
        return current!!
    }

    @Test
    fun `the chat tab lists the conversations, latest first, page after page`() {
        val list = listScreen()
        assertEquals(main.getString(R.string.MENU_ITEM_PRIVATE_MESSAGES), main.supportActionBar!!.title)
        // The first page holds 10 conversations; loadMore brings the eleventh and last, so hasMore
        // turns false.
        waitUntil { list.state().conversations.size == 10 }
        assertEquals("Bram Jansen", list.state().conversations.first().title)
        assertTrue(list.state().hasMore)
        list.loadMore()
        waitUntil { list.state().conversations.size == 11 }
        assertFalse(list.state().hasMore)
    }

    @Test
    fun `the floating button picks users and opens a conversation with them`() {
        listScreen()
        // A FAB click should start the user picker for the current network.
        ViewModelProvider(main, main.viewModelsFactory)[FragmentBridgeViewModel::class.java].onFabClicked(FabAction.CONVERSATION)
        AppHost.idle()
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(SelectUsersActivity::class.java.name, picker.intent.component!!.className)
        assertEquals("n-north", picker.intent.getStringExtra("NETWORK_EID"))
        // Returning one picked user must open a thread with exactly that user.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("SELECTED_USERS_EIDS", arrayListOf("u-ivo")))
        AppHost.idle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ConversationThreadActivity::class.java.name, started.component!!.className)
        assertEquals(listOf("u-ivo"), started.getStringArrayListExtra("user_eids"))
    }

    @Test
    fun `a thread shows its newest messages, then older ones`() {
        val thread = open("conv-bram")
        // The newest 20 messages come first; loading older ones raises the count to 25, with
        // messages[0] still the newest.
        waitUntil { state(thread).messages.size == 20 }
        assertEquals("See you at the early shift", state(thread).messages.first().body)
        assertTrue(state(thread).hasMore)
        viewModel(thread).loadMessages("conv-bram", true)
        waitUntil { state(thread).messages.size == 25 }
        assertEquals(1, state(thread).messages[1].images.size)
        assertEquals("rota.pdf", state(thread).messages[1].files.single().name)
    }

    @Test
    fun `a message sent in a thread shows in it and tops the list`() {
        val thread = open("conv-eva")
        composer(thread).send("Yes, at 10")
        // A sent message appears as the newest, marked as the user's own.
        waitUntil { state(thread).messages.firstOrNull()?.body == "Yes, at 10" }
        assertTrue(state(thread).messages.first().me)
        thread.finish()
        val list = listScreen()
        // The conversation list then shows that text as the latest message of Eva's conversation
        // at the top.
        waitUntil { list.state().conversations.firstOrNull()?.lastMessage == "Yes, at 10" }
        assertEquals("Eva", list.state().conversations.first().title!!.substringBefore(' '))
    }

    @Test
    fun `a second message in a thread is sent to it too`() {
        val thread = open("conv-eva")
        val composer = composer(thread)
        composer.send("Yes, at 10")
        waitUntil { state(thread).messages.firstOrNull()?.body == "Yes, at 10" }
        composer.send("Or at 11")
        waitUntil { state(thread).messages.firstOrNull()?.body == "Or at 11" }
        // conv-eva starts with one message, so two sends leave three on the server.
        assertEquals(3, conversation("conv-eva")["messages"].asJsonArray.size())
    }

    @Test
    fun `an empty message is not sent`() {
        val thread = open("conv-eva")
        val send = composer(thread).requireView().findViewById<android.view.View>(R.id.commentSendImageButton)
        // With no text the send button is disabled, and the server keeps its single message.
        assertFalse(send.isEnabled)
        assertEquals(1, conversation("conv-eva")["messages"].asJsonArray.size())
    }

    @Test
    fun `a failed send keeps the text to send again`() {
        // With refuseSends set, the first send fails: a toast appears and the server still holds
        // one message. Clicking again resends the text still in the field, which makes two.
        StubChatRoutes.chat(server).addProperty("refuseSends", 1)
        val thread = open("conv-eva")
        val composer = composer(thread)
        composer.send("Coffee it is")
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(1, conversation("conv-eva")["messages"].asJsonArray.size())
        composer.requireView().findViewById<android.view.View>(R.id.commentSendImageButton).performClick()
        waitUntil { state(thread).messages.firstOrNull()?.body == "Coffee it is" }
        assertEquals(2, conversation("conv-eva")["messages"].asJsonArray.size())
    }

    @Test
    fun `a first message to a user starts the conversation`() {
        val thread = thread(ConversationThreadActivity.getConversationWithUsersIntent(AppHost.app(), listOf("u-ivo")))
        // A thread opened with users only is local until the first message creates it on the
        // server.
        assertTrue(state(thread).conversation!!.isNewLocalConversation)
        composer(thread).send("Welcome, Ivo")
        waitUntil { state(thread).conversation?.isNewLocalConversation == false }
        val eid = state(thread).conversation!!.eid
        waitUntil { state(thread).messages.firstOrNull()?.body == "Welcome, Ivo" }
        // The created conversation lists the signed-in user u-anna and u-ivo as members.
        assertEquals(listOf("u-anna", "u-ivo"), conversation(eid)["members"].asJsonArray.map { it.asString })
    }

    @Test
    fun `banners follow the server, do not disturb and a deleted user`() {
        val bram = open("conv-bram")
        assertEquals(true, state(bram).conversation!!.isDndEnabled)
        val notice = bram.getString(R.string.USER_IS_DO_NOT_DISTURB, state(bram).conversation!!.otherUserDisplayName)
        // The do-not-disturb notice is rendered in Compose, so it is looked up through the
        // semantics texts.
        waitUntil { notice in bram.composeTexts() }
        val gijs = open("conv-gijs")
        assertTrue(state(gijs).conversation!!.isOtherUserDeleted)
        assertEquals("Gijs", state(gijs).conversation!!.otherUserDisplayName!!.substringBefore(' '))
    }

    /** The texts that the screen's Compose content shows. */
    private fun Activity.composeTexts(): List<String> {
        // Flattens the view tree depth first, starting from the given view.
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
        // Only ViewRootForTest views host Compose content; their unmerged semantics trees give the
        // shown texts.
        return views(window.decorView).filterIsInstance<ViewRootForTest>().flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun ConversationThreadActivity.choose(action: Action) {
        // Leave is offered only for conversations that are not one-on-one.
        openOptions(showLeave = state(this).conversation?.isOneOnOne == false)
        AppHost.idle()
        (supportFragmentManager.findFragmentByTag(ConversationOptionsFragment.TAG) as ConversationOptionsFragment).requireView()
            .findViewById<android.view.View>(
                when (action) { Action.VIEW_PROFILE -> R.id.optionViewProfile; Action.SETTINGS -> R.id.optionSettings; Action.LEAVE -> R.id.optionLeave }
            ).performClick()
        // Idling lets the chosen action start its activity or dialog before the test checks for
        // it.
        AppHost.idle()
    }

    @Test
    fun `the options open the other user's profile and mute the conversation`() {
        val thread = open("conv-bram")
        thread.choose(Action.VIEW_PROFILE)
        assertEquals(UserActivity::class.java.name, shadowOf(thread).nextStartedActivity.component!!.className)
        thread.choose(Action.SETTINGS)
        val settings = AppHost.start<ChatSettingsActivity>(shadowOf(thread).nextStartedActivity)
        val mute = settings.requireViewById<SwitchCompat>(R.id.muteSwitch)
        waitUntil { mute.isEnabled }
        mute.performClick()
        // Switching mute should record the signed-in user in the server's mutedBy list.
        waitUntil { conversation("conv-bram")["mutedBy"].asJsonArray.map { it.asString } == listOf("u-anna") }
    }

    @Test
    fun `leaving a group conversation asks first`() {
        val thread = open("conv-bakers")
        thread.choose(Action.LEAVE)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog leaves the group, finishes the thread and shows the left toast.
        waitUntil { thread.isFinishing }
        assertEquals(listOf("u-anna"), conversation("conv-bakers")["left"].asJsonArray.map { it.asString })
        assertEquals(thread.getString(R.string.CONVERSATION_ACTIVE_USER_LEFT), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `an old conversation link opens the thread`() {
        // The older ConversationActivity forwards CONVERSATION_ID as conversation_eid to the
        // thread and finishes itself.
        val old = AppHost.start<ConversationActivity>(Intent(AppHost.app(), ConversationActivity::class.java).putExtra("CONVERSATION_ID", "conv-bram"))
        val started = shadowOf(old).nextStartedActivity
        assertEquals("conv-bram", started.getStringExtra("conversation_eid"))
        assertTrue(old.isFinishing)
    }
}
