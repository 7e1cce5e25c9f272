/*
 * Robolectric tests that drive the app's timeline, poll, composer and profile screens against a
 * stubbed server, then check both the rendered views and the server's JSON state. Each test starts
 * from a signed-in MainActivity opened in signIn. Private helpers find the timeline fragment, its
 * Message rows, poll answer rows and the last started activity. After each action, waitUntil polls
 * until the asynchronous loads and posts have settled, and only then do the assertions read
 * server.state or StubTimelineRoutes and StubEventRoutes.
 */
package com.vallelix

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.externalnavigation.AppLink
import com.vallelix.controller.externalnavigation.ExternalNavigator
import com.vallelix.feature.compose.message.ComposeMessageActivity
import com.vallelix.feature.compose.poll.ComposePollActivity
import com.vallelix.feature.event.detail.EventDetailActivity
import com.vallelix.feature.news.detail.NewsDetailActivity
import com.vallelix.feature.options.message.MessageOptionsFragment
import com.vallelix.feature.poll.PollDetailActivity
import com.vallelix.feature.search.global.GlobalSearchActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.host.AppHost
import com.vallelix.host.StubEventRoutes
import com.vallelix.host.StubTimelineRoutes
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.UpdateDetailActivity
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.ui.models.Message
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Every test runs on the MainActivity from signIn, so helpers that take no screen read from main.
 */
class TimelineTest : AppTestBase() {

    private lateinit var main: MainActivity

    @Before
    fun signIn() {
        main = openNorthStore()
    }

    /**
     * Builds a fresh list on each call, so a check made after a waitUntil sees what the server has
     * written most recently; only messages whose type is "poll" are kept.
     */
    private fun polls(): List<JsonObject> = StubTimelineRoutes.of(server).let { server.state }.getAsJsonArray("messages").map { it.asJsonObject }.filter { it["type"].asString == "poll" }

    /**
     * Returns the user ids stored under one answer of one poll; Kotlin's first throws if either
     * eid is missing, which makes a wrong seed id fail loudly.
     */
    private fun voters(pollEid: String, answerEid: String): List<String> = polls().first { it["eid"].asString == pollEid }
        .getAsJsonArray("answers").map { it.asJsonObject }.first { it["eid"].asString == answerEid }
        .getAsJsonArray("voters").map { it.asString }

    /**
     * Waits for the refresh spinner to stop and for at least one answer row to be laid out, so
     * answer(text) never searches an empty list.
     */
    private fun openPoll(eid: String): PollDetailActivity =
        AppHost.start<PollDetailActivity>(PollDetailActivity.getStartIntent(AppHost.app(), "n-north", eid, false)).also { screen ->
            waitUntil { !screen.requireViewById<SwipeRefreshLayout>(R.id.pollDetailSwipeRefreshLayout).isRefreshing && screen.answers().childCount > 0 }
        }

    private fun PollDetailActivity.answers(): RecyclerView = requireViewById(R.id.answersRecyclerView)

    /** The row of answer [text], and what it shows (its text and share of the votes). */
    private fun PollDetailActivity.answer(text: String): View = answers().let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.pollAnswerTextView).text == text }
    }

    /**
     * Reads the percentage label of an answer row, such as "50%", as a plain string.
     */
    private fun View.share() = findViewById<TextView>(R.id.pollAnswerVotesTextView).text.toString()

    @Test
    fun theSearchActionOpensGlobalSearch() {
        // Builds a throwaway menu on each pass and asks the activity to fill it; the wait ends
        // once the search item exists, so the click that follows has an item to hit.
        waitUntil { MenuBuilder(main).also { main.onCreateOptionsMenu(it) }.findItem(R.id.action_search) != null }
        shadowOf(main).clickMenuItem(R.id.action_search)
        // opened() takes the next started intent off the shadow application's queue, so each call
        // sees a new launch.
        assertEquals(GlobalSearchActivity::class.java.name, opened())
    }

    @Test
    fun pollDetailVotesAndRetractsTheVote() {
        val screen = openPoll("poll-1")
        // The seed has two votes in total, and Monday holds one of them, which gives the 50% share
        // checked next.
        assertTrue(AppHost.visibleText(screen).containsAll(listOf("Which day suits the stock count?", "Monday", "2 votes")))
        assertEquals("50%", screen.answer("Monday").share())

        // The vote goes to the answer with eid ans-3, which starts with no voters.
        screen.answer("Friday").performClick()
        waitUntil { screen.answer("Friday").isSelected }
        assertEquals(listOf("u-anna"), voters("poll-1", "ans-3"))
        // With the new vote there are three in total and Friday has one, so 1/3 shows as "33%".
        assertEquals("33%", screen.answer("Friday").share())
        assertTrue(AppHost.visibleText(screen).contains("3 votes"))

        // a tap on the user's own answer takes the vote back
        screen.answer("Friday").performClick()
        // A second tap on the selected answer retracts the vote; the server list for ans-3 empties
        // and the share drops to 0%.
        waitUntil { !screen.answer("Friday").isSelected }
        assertEquals(emptyList<String>(), voters("poll-1", "ans-3"))
        assertEquals("0%", screen.answer("Friday").share())
    }

    @Test
    fun endedPollTakesNoVotes() {
        val screen = openPoll("poll-2")
        assertTrue(AppHost.visibleText(screen).contains("This poll has ended"))
        // poll-2 has ended, so a tap must not change its votes; idle() flushes pending work so any
        // request would already have reached the stub.
        screen.answer("Salads").performClick()
        AppHost.idle()
        assertEquals(listOf("u-bram"), voters("poll-2", "ans-4"))
    }

    /**
     * Writes the question, then writes each answer into the answer field at the same index; a
     * missing child is null, and the cast then throws, so callers add fields first.
     */
    private fun ComposePollActivity.fill(question: String, vararg answers: String) {
        type(R.id.composePollQuestionEditText, question)
        val fields = requireViewById<LinearLayout>(R.id.composePollAnswersLayout)
        answers.forEachIndexed { i, text -> (fields.getChildAt(i) as EditText).setText(text) }
    }

    @Test
    fun composesAPoll() {
        val screen = AppHost.start<ComposePollActivity>(ComposePollActivity.newPollIntent(AppHost.app(), "n-north", "g-bakery", false))
        // Adds a third answer field before fill, so "Later" has a field to go into.
        screen.click(R.id.composePollAddAnswerButton)
        screen.fill("Lunch at noon or one?", "Noon", "One", "Later")
        screen.click(R.id.composePollPostButton)
        waitUntil { screen.isFinishing }
        val poll = polls().single { it["body"].asString == "Lunch at noon or one?" }
        assertEquals("g-bakery", poll["recipientEid"].asString)
        assertEquals(listOf("Noon", "One", "Later"), poll.getAsJsonArray("answers").map { it.asJsonObject["text"].asString })
    }

    @Test
    fun aPollBeingWrittenKeepsItsAnswersAndEndDateWhenTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(ComposePollActivity::class.java, ComposePollActivity.newPollIntent(AppHost.app(), "n-north", "g-bakery", false)).setup()
        controller.get().click(R.id.composePollAddAnswerButton)
        controller.get().fill("Lunch at noon or one?", "Noon", "One", "Later")
        controller.get().click(R.id.composePollEndDateButton)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 0, 31) }.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        val endDate = controller.get().textOf(R.id.composePollEndDateButton)
        // Confirms a date was really picked before recreating, so the equality after recreation
        // shows the date was restored and not that it stayed unset.
        assertNotEquals(controller.get().getString(R.string.COMPOSE_POLL_NO_END_DATE), endDate)
        // recreate() destroys and rebuilds the activity through saved state, and the following
        // steps use the new instance.
        val screen = controller.recreate().get()
        assertEquals(endDate, screen.textOf(R.id.composePollEndDateButton))
        screen.click(R.id.composePollPostButton)
        waitUntil { screen.isFinishing }
        val poll = polls().single { it["body"].asString == "Lunch at noon or one?" }
        assertEquals(listOf("Noon", "One", "Later"), poll.getAsJsonArray("answers").map { it.asJsonObject["text"].asString })
        // The picked end date must reach the server as endsAt, along with the three answers kept
        // across recreation.
        assertTrue(poll.has("endsAt"))
    }

    @Test
    fun refusesAPollWithOneAnswer() {
        val screen = AppHost.start<ComposePollActivity>(ComposePollActivity.newPollIntent(AppHost.app(), "n-north", "n-north", true))
        // fill writes to two answer fields without adding one, and the second is blank, so the
        // form has only one real answer.
        screen.fill("Lunch?", "Noon", " ")
        screen.click(R.id.composePollPostButton)
        assertEquals("A poll needs a question and two answers or more", screen.requireViewById<EditText>(R.id.composePollQuestionEditText).error.toString())
        assertFalse(screen.isFinishing)
        // Two polls are seeded (poll-1 and poll-2), so an unchanged count shows that nothing was
        // posted.
        assertEquals(2, polls().size)
    }

    @Test
    fun editsAPoll() {
        val screen = AppHost.start<ComposePollActivity>(ComposePollActivity.editPollIntent(AppHost.app(), "n-north", "poll-2"))
        // Waits until the stored poll has filled the question field, so fill overwrites the loaded
        // form rather than an empty one.
        waitUntil { screen.requireViewById<EditText>(R.id.composePollQuestionEditText).text.isNotEmpty() }
        screen.fill("Summer barbecue: salads, grill or both?", "Salads", "Grill")
        screen.click(R.id.composePollAddAnswerButton)
        (screen.requireViewById<LinearLayout>(R.id.composePollAnswersLayout).getChildAt(2) as EditText).setText("Both")
        screen.click(R.id.composePollPostButton)
        waitUntil { screen.isFinishing }
        val poll = polls().first { it["eid"].asString == "poll-2" }
        assertEquals("Summer barbecue: salads, grill or both?", poll["body"].asString)
        // kept answers keep their votes
        assertEquals(listOf("u-bram"), voters("poll-2", "ans-4"))
        // Three answers remain: Salads, Grill and the new Both.
        assertEquals(3, poll.getAsJsonArray("answers").size())
    }

    // ---- the timeline (MainActivity's start destination, and the group and user screens' tab) ----

    private fun MainActivity.navHost() = supportFragmentManager.findFragmentById(R.id.main_nav_host) as NavHostFragment

    /**
     * The nav host's first child fragment is the start destination, which must be the timeline.
     */
    private fun MainActivity.timeline(): TimelineFragment = navHost().childFragmentManager.fragments.first() as TimelineFragment

    private fun TimelineFragment.list(): RecyclerView = requireView().findViewById(R.id.recyclerView)

    /**
     * Items that are not Messages are skipped, so positions in this list need not match adapter
     * positions.
     */
    private fun TimelineFragment.eids(): List<String> = (list().adapter as DelegatableAdapter).items.filterIsInstance<Message>().map { it.eid }

    /** The row of tile [eid], scrolled into view. */
    private fun TimelineFragment.row(eid: String): View {
        // Scrolls to the row and idles before the lookup, because a view holder only exists for a
        // bound, laid-out position; the !! throws if it does not.
        val position = (list().adapter as DelegatableAdapter).items.indexOfFirst { (it as? Message)?.eid == eid }
        list().scrollToPosition(position)
        AppHost.idle()
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The main screen's timeline with its first page, or (with [all]) scrolled down until the last page came. */
    private fun tiles(all: Boolean = false): TimelineFragment = main.timeline().also { timeline ->
        waitUntil { timeline.view != null && timeline.eids().isNotEmpty() }
        // On each pass the list scrolls to the count of loaded tiles, one past the last, to pull
        // in the next page; the loop stops once evt-1 has loaded.
        if (all) waitUntil { timeline.list().scrollToPosition(timeline.eids().size); "evt-1" in timeline.eids() }
    }

    private fun opened(): String? = shadowOf(AppHost.app()).nextStartedActivity?.component?.className

    /**
     * Reads one message straight from server.state, with no type filter, unlike polls().
     */
    private fun message(eid: String): JsonObject = server.state.getAsJsonArray("messages").map { it.asJsonObject }.first { it["eid"].asString == eid }

    @Test
    fun startsOnTheTimelineWithItsTilesAndBanners() {
        val timeline = tiles()
        assertEquals(R.id.timelineScreen, main.requireViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.main_bottom_navigation).selectedItemId)
        // The first page opens with tl-1, then the two news items, in that order.
        assertEquals(listOf("tl-1", "news-1", "news-2"), timeline.eids().take(3))
        waitUntil { AppHost.visibleText(main).containsAll(listOf("Welcome aboard! Pinned for everyone.", "New opening hours")) }
        // the announcement comes first: the journeys banner shows once it is dismissed, and opens the journey centre
        assertFalse(main.requireViewById<View>(R.id.layoutJourneysBanner).isShown)
        main.click(R.id.platformAnnouncementCloseButton)
        waitUntil { !main.requireViewById<View>(R.id.layoutPlatformAnnouncementBanner).isShown }
        // The dismissal is stored on the stub per user id, here under u-anna.
        assertEquals(listOf("ann-1"), StubTimelineRoutes.of(server).getAsJsonObject("dismissed").getAsJsonArray("u-anna").map { it.asString })
        // A fresh MainActivity must read the stored dismissal, so it shows the journeys banner
        // instead of the announcement.
        val again = AppHost.start<MainActivity>(Intent(AppHost.app(), MainActivity::class.java))
        waitUntil { again.requireViewById<View>(R.id.layoutJourneysBanner).isShown }
        again.click(R.id.layoutJourneysBanner)
        // A tap on the journeys banner navigates within the same nav graph and opens no separate
        // activity.
        assertEquals(R.id.journeyCenterScreen, again.navHost().navController.currentDestination!!.id)
    }

    @Test
    fun aLinkToACustomPageOpensIt() {
        val link = AppLink("https://north.vallelix.nl/page/page-welcome")
        val screen = AppHost.start<MainActivity>(Intent(AppHost.app(), MainActivity::class.java).putExtra(ExternalNavigator.NAVIGATION_DATA, link))
        waitUntil { screen.navHost().navController.currentDestination?.id == R.id.customPageScreen }
        // The page eid is taken from the link's last path segment and passed as the destination's
        // pageEid argument.
        assertEquals("page-welcome", screen.navHost().navController.currentBackStackEntry!!.arguments!!.getString("pageEid"))
    }

    @Test
    fun scrollingDownLoadsTheNextPage() {
        val timeline = tiles()
        // The first page holds ten Message tiles.
        assertEquals(10, timeline.eids().size)
        tiles(all = true)
        // After every page has loaded, tiles 13 to 15 keep the server order poll-1, msg-3, msg-1.
        assertEquals(listOf("poll-1", "msg-3", "msg-1"), timeline.eids().drop(13).take(3))
        // distinct() catches tiles duplicated across pages: twenty unique tiles are expected.
        assertEquals(20, timeline.eids().distinct().size)
    }

    @Test
    fun aPostedUpdateIsTheFirstTileAfterAReload() {
        val timeline = tiles()
        val composer = AppHost.start<ComposeMessageActivity>(ComposeMessageActivity.newUpdateIntent(AppHost.app(), "n-north", null, true, true))
        composer.type(R.id.contentEditTextMarkDown, "Fresh apples today")
        waitUntil { composer.requireViewById<View>(R.id.sendImageButton).isEnabled }
        composer.click(R.id.sendImageButton)
        waitUntil { composer.isFinishing }
        // The stub appends new messages to the end of its array, so the last entry is the update
        // just posted.
        val posted = server.state.getAsJsonArray("messages").last().asJsonObject["eid"].asString
        pull(timeline.requireView().findViewById(R.id.pullToRefresh))
        // Pull-to-refresh reloads the feed, and the new update must come first.
        waitUntil { timeline.eids().firstOrNull() == posted }
        tiles(all = true)
        // Twenty seeded tiles plus the posted update give 21 unique tiles.
        assertEquals(21, timeline.eids().distinct().size)
    }

    @Test
    fun eachTileOpensItsScreen() {
        val timeline = tiles(all = true)
        // One tile of each kind, each mapped to the activity its click must start.
        val screens = mapOf("news-1" to NewsDetailActivity::class, "msg-2" to UpdateDetailActivity::class, "poll-1" to PollDetailActivity::class, "evt-1" to EventDetailActivity::class)
        screens.forEach { (eid, screen) ->
            timeline.row(eid).performClick()
            assertEquals(screen.java.name, opened())
        }
    }

    @Test
    fun reactsOnATile() {
        tiles().row("tl-1").findViewById<View>(R.id.btnReaction).performClick()
        // The reaction is stored on the message keyed by user id; the has() checks keep the wait
        // polling until it is written.
        waitUntil { message("tl-1").has("reactions") && message("tl-1").getAsJsonObject("reactions").has("u-anna") }
    }

    @Test
    fun votesOnAPollTileAndRetractsTheVote() {
        val timeline = tiles(all = true)
        // Looks the row up again on each call, because rebinding after a vote can replace the
        // views held earlier.
        fun friday() = timeline.row("poll-1").findViewById<RecyclerView>(R.id.answersRecyclerView).let { answers ->
            (0 until answers.childCount).map { answers.getChildAt(it) }.first { it.findViewById<TextView>(R.id.pollAnswerTextView).text == "Friday" }
        }
        friday().performClick()
        waitUntil { voters("poll-1", "ans-3") == listOf("u-anna") }
        waitUntil { friday().isSelected }
        // taking the vote back asks first
        friday().performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { voters("poll-1", "ans-3").isEmpty() }
    }

    @Test
    fun answersAnEventOnItsTile() {
        tiles(all = true).row("evt-1").findViewById<View>(R.id.rsvpAttendingLinearLayout).performClick()
        // The ?. calls keep the wait polling while the server has no answer recorded yet for evt-1
        // or the user.
        waitUntil { StubEventRoutes.answers(server).getAsJsonObject("answers").getAsJsonObject("evt-1")?.get("u-anna")?.asString == "YES" }
    }

    @Test
    fun theOptionsSheetDeletesATile() {
        val timeline = tiles()
        timeline.row("tl-1").findViewById<View>(R.id.headerOptionsCompatImageButton).performClick()
        AppHost.idle()
        // The options sheet is a fragment found by its TAG in the timeline's parent fragment
        // manager.
        val sheet = timeline.parentFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG)!!
        val options = sheet.requireView().findViewById<ViewGroup>(R.id.optionsContainer)
        waitUntil { options.childCount > 0 }
        (0 until options.childCount).map { options.getChildAt(it) as TextView }.first { it.text == main.getString(R.string.OPTION_DELETE) }.performClick()
        waitUntil { "tl-1" !in timeline.eids() }
        // Deletion must remove tl-1 from the timeline and from the server's messages.
        assertTrue(server.state.getAsJsonArray("messages").none { it.asJsonObject["eid"].asString == "tl-1" })
    }

    @Test
    fun theButtonOpensTheComposer() {
        tiles()
        waitUntil { main.requireViewById<View>(R.id.main_fab).isShown }
        main.click(R.id.main_fab)
        val offered = ShadowPopupMenu.getLatestPopupMenu()!!.menu
        // Only the first three entries are checked, so further menu items do not affect the test.
        assertEquals(listOf("Update", "Poll", "Event"), (0 until offered.size()).map { offered.getItem(it).title.toString() }.take(3))
        // Triggers the item with id 1; the wait that follows expects the poll composer to open.
        offered.performIdentifierAction(1, 0)
        waitUntil { opened() == ComposePollActivity::class.java.name }
    }

    private fun <T : androidx.fragment.app.FragmentActivity> T.timelineTab(): TimelineFragment {
        // Switches to the second page of the profile view pager, then returns the only
        // TimelineFragment; single() fails if there is none or more than one.
        requireViewById<ViewPager>(R.id.profile_tab_activity_view_pager).currentItem = 1
        AppHost.idle()
        return supportFragmentManager.fragments.filterIsInstance<TimelineFragment>().single()
    }

    @Test
    fun aGroupWithoutMessagesShowsAnEmptyTimelineTab() {
        val tab = AppHost.start<GroupActivity>(GroupActivity.getStartIntent(AppHost.app(), "n-north", "g-tills")).timelineTab()
        waitUntil { tab.requireView().findViewById<TextView>(R.id.emptyTitleTextView).isShown }
        // An empty group shows the shared no-data title instead of tiles.
        assertEquals(tab.getString(R.string.NO_DATA_TITLE), tab.requireView().findViewById<TextView>(R.id.emptyTitleTextView).text)
    }

    @Test
    fun aUserTimelineThatFailsOffersARetry() {
        // Loads the main timeline first, so its feed request has already been served before the
        // failure count is set.
        tiles()
        // Sets failFeeds to 1 on the stub: the test expects the first load of the user tab to fail
        // and the retry to succeed.
        StubTimelineRoutes.of(server).addProperty("failFeeds", 1)
        val tab = AppHost.start<UserActivity>(UserActivity.getStartIntent(AppHost.app(), "n-north", "u-bram")).timelineTab()
        waitUntil { tab.requireView().findViewById<View>(R.id.retryButton).isShown }
        tab.requireView().findViewById<View>(R.id.retryButton).performClick()
        // After the retry the tab lists u-bram's three tiles in server order.
        waitUntil { tab.eids() == listOf("news-2", "poll-1", "msg-1") }
    }
}
