package com.vallelix

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.vallelix.feature.conversations.list.ConversationsListState
import com.vallelix.feature.conversations.list.ConversationsListViewModel
import com.vallelix.feature.conversations.thread.ConversationThreadState
import com.vallelix.feature.conversations.thread.ConversationThreadViewModel
import com.vallelix.host.AppHost
import com.vallelix.host.StubChatRoutes
import com.vallelix.host.StubRoutes
import com.vallelix.ui.activities.ChatSettingsActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ChatTest : AppTestBase() {
    private lateinit var main: MainActivity

    @Before
    fun signIn() {
        val tokens = StubRoutes.issueTokens(server, "anna@example.com")
        storage.storeAccessToken(tokens["access_token"].asString, tokens["expires_in"].asInt)
        storage.storeRefreshToken(tokens["refresh_token"].asString)
        val picker = AppHost.start<SelectNetworkActivity>(SelectNetworkActivity.getStartIntent(AppHost.app(), false))
        picker.requireViewById<RecyclerView>(R.id.network_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.idle()
        main = next()
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(100) { if (done()) return; AppHost.idle() }
        assertTrue("timed out", done())
    }

    private fun conversation(eid: String): JsonObject =
        StubChatRoutes.chat(server).getAsJsonArray("conversations").map { it.asJsonObject }.first { it["eid"].asString == eid }

    @Test
    fun `scratch list`() {
        val list = ViewModelProvider(main, main.viewModelsFactory)[ConversationsListViewModel::class.java]
        var state: ConversationsListState? = null
        list.observeUiState(main) { state = it }
        list.loadConversations(null)
        waitFor { state!!.conversations.size == 10 }
        assertEquals("Bram Jansen", state!!.conversations.first().title)
        list.loadMore()
        waitFor { state!!.conversations.size == 11 }
        assertFalse(state!!.hasMore)
    }

    @Test
    fun `scratch thread`() {
        val vm = ViewModelProvider(main, main.viewModelsFactory)[ConversationThreadViewModel::class.java]
        var state: ConversationThreadState? = null
        vm.viewState.observe(main) { state = it }
        vm.initConversation("conv-bram")
        vm.loadMessages("conv-bram", false)
        waitFor { state!!.messages.size == 20 && state!!.conversation != null }
        assertEquals(true, state!!.conversation!!.isDndEnabled)
        vm.loadMessages("conv-bram", true)
        waitFor { state!!.messages.size == 25 }
        assertEquals(1, state!!.messages[1].images.size)
        vm.loadOrStartConversationWithUsers(arrayListOf("u-ivo"))
        waitFor { state!!.conversation!!.isNewLocalConversation }
        assertEquals("Ivo", state!!.conversation!!.title!!.substringBefore(' '))
        vm.leaveConversation("conv-bakers")
        waitFor { conversation("conv-bakers")["left"].asJsonArray.size() == 1 }
        val settings = AppHost.start<ChatSettingsActivity>(ChatSettingsActivity.newIntent(AppHost.app(), "n-north", "conv-bram"))
        val mute = settings.requireViewById<SwitchCompat>(R.id.muteSwitch)
        waitFor { mute.isEnabled }
        mute.performClick()
        waitFor { conversation("conv-bram")["mutedBy"].asJsonArray.size() == 1 }
    }
}
