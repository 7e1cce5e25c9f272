package com.vallelix

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.vallelix.feature.compose.poll.ComposePollActivity
import com.vallelix.feature.poll.PollDetailActivity
import com.vallelix.host.AppHost
import com.vallelix.host.StubRoutes
import com.vallelix.host.StubTimelineRoutes
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class TimelineTest : AppTestBase() {

    @Before
    fun signIn() {
        val tokens = StubRoutes.issueTokens(server, "anna@example.com")
        storage.storeAccessToken(tokens["access_token"].asString, tokens["expires_in"].asInt)
        storage.storeRefreshToken(tokens["refresh_token"].asString)
        val picker = AppHost.start<SelectNetworkActivity>(SelectNetworkActivity.getStartIntent(AppHost.app(), false))
        picker.requireViewById<RecyclerView>(R.id.network_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.idle()
        next<MainActivity>()
    }

    /** Runs the main thread until [done] holds (the screens load in the background). */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) { if (done()) return; AppHost.idle() }
        assertTrue("timed out", done())
    }

    private fun polls(): List<JsonObject> = StubTimelineRoutes.of(server).let { server.state }.getAsJsonArray("messages").map { it.asJsonObject }.filter { it["type"].asString == "poll" }

    private fun voters(pollEid: String, answerEid: String): List<String> = polls().first { it["eid"].asString == pollEid }
        .getAsJsonArray("answers").map { it.asJsonObject }.first { it["eid"].asString == answerEid }
        .getAsJsonArray("voters").map { it.asString }

    private fun openPoll(eid: String): PollDetailActivity =
        AppHost.start<PollDetailActivity>(PollDetailActivity.getStartIntent(AppHost.app(), "n-north", eid, false)).also { screen ->
            waitFor { !screen.requireViewById<SwipeRefreshLayout>(R.id.pollDetailSwipeRefreshLayout).isRefreshing && screen.answers().childCount > 0 }
        }

    private fun PollDetailActivity.answers(): RecyclerView = requireViewById(R.id.answersRecyclerView)

    /** The row of answer [text], and what it shows (its text and share of the votes). */
    private fun PollDetailActivity.answer(text: String): View = answers().let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.pollAnswerTextView).text == text }
    }

    private fun View.share() = findViewById<TextView>(R.id.pollAnswerVotesTextView).text.toString()

    @Test
    fun pollDetailVotesAndRetractsTheVote() {
        val screen = openPoll("poll-1")
        assertTrue(AppHost.visibleText(screen).containsAll(listOf("Which day suits the stock count?", "Monday", "2 votes")))
        assertEquals("50%", screen.answer("Monday").share())

        screen.answer("Friday").performClick()
        waitFor { screen.answer("Friday").isSelected }
        assertEquals(listOf("u-anna"), voters("poll-1", "ans-3"))
        assertEquals("33%", screen.answer("Friday").share())
        assertTrue(AppHost.visibleText(screen).contains("3 votes"))

        // a tap on the user's own answer takes the vote back
        screen.answer("Friday").performClick()
        waitFor { !screen.answer("Friday").isSelected }
        assertEquals(emptyList<String>(), voters("poll-1", "ans-3"))
        assertEquals("0%", screen.answer("Friday").share())
    }

    @Test
    fun endedPollTakesNoVotes() {
        val screen = openPoll("poll-2")
        assertTrue(AppHost.visibleText(screen).contains("This poll has ended"))
        screen.answer("Salads").performClick()
        AppHost.idle()
        assertEquals(listOf("u-bram"), voters("poll-2", "ans-4"))
    }

    private fun ComposePollActivity.fill(question: String, vararg answers: String) {
        type(R.id.composePollQuestionEditText, question)
        val fields = requireViewById<LinearLayout>(R.id.composePollAnswersLayout)
        answers.forEachIndexed { i, text -> (fields.getChildAt(i) as EditText).setText(text) }
    }

    @Test
    fun composesAPoll() {
        val screen = AppHost.start<ComposePollActivity>(ComposePollActivity.newPollIntent(AppHost.app(), "n-north", "g-bakery", false))
        screen.click(R.id.composePollAddAnswerButton)
        screen.fill("Lunch at noon or one?", "Noon", "One", "Later")
        screen.click(R.id.composePollPostButton)
        waitFor { screen.isFinishing }
        val poll = polls().single { it["body"].asString == "Lunch at noon or one?" }
        assertEquals("g-bakery", poll["recipientEid"].asString)
        assertEquals(listOf("Noon", "One", "Later"), poll.getAsJsonArray("answers").map { it.asJsonObject["text"].asString })
    }

    @Test
    fun refusesAPollWithOneAnswer() {
        val screen = AppHost.start<ComposePollActivity>(ComposePollActivity.newPollIntent(AppHost.app(), "n-north", "n-north", true))
        screen.fill("Lunch?", "Noon", " ")
        screen.click(R.id.composePollPostButton)
        assertEquals("A poll needs a question and two answers or more", screen.requireViewById<EditText>(R.id.composePollQuestionEditText).error.toString())
        assertFalse(screen.isFinishing)
        assertEquals(2, polls().size)
    }

    @Test
    fun editsAPoll() {
        val screen = AppHost.start<ComposePollActivity>(ComposePollActivity.editPollIntent(AppHost.app(), "n-north", "poll-2"))
        waitFor { screen.requireViewById<EditText>(R.id.composePollQuestionEditText).text.isNotEmpty() }
        screen.fill("Summer barbecue: salads, grill or both?", "Salads", "Grill")
        screen.click(R.id.composePollAddAnswerButton)
        (screen.requireViewById<LinearLayout>(R.id.composePollAnswersLayout).getChildAt(2) as EditText).setText("Both")
        screen.click(R.id.composePollPostButton)
        waitFor { screen.isFinishing }
        val poll = polls().first { it["eid"].asString == "poll-2" }
        assertEquals("Summer barbecue: salads, grill or both?", poll["body"].asString)
        // kept answers keep their votes
        assertEquals(listOf("u-bram"), voters("poll-2", "ans-4"))
        assertEquals(3, poll.getAsJsonArray("answers").size())
    }
}
