/*
 * Runs the global search screen under Robolectric against a stub server, whose search data some
 * tests change through StubTimelineRoutes before the screen opens. Each test types or submits a
 * query in the toolbar's SearchView and waits for the matching text to appear. It then checks the
 * suggestion and result rows, the filter chips, the scroll position, or the intent that a tapped
 * row starts. Rows below the fold are reached by scrolling the list one position at a time.
 * Started intents are read in order from the shadow application's queue.
 */
package com.vallelix

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.JsonArray
import com.vallelix.feature.search.global.GlobalSearchActivity
import com.vallelix.feature.search.global.GlobalSearchDetailActivity
import com.vallelix.host.AppHost
import com.vallelix.host.StubTimelineRoutes
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.UpdateDetailActivity
import java.time.Duration
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GlobalSearchTest : AppTestBase() {

    /**
     * Runs before every test, so each test starts from the state openNorthStore leaves behind.
     */
    @Before
    fun signIn() {
        openNorthStore()
    }

    private fun open(): GlobalSearchActivity = AppHost.start(GlobalSearchActivity.getIntent(AppHost.app()))

    /**
     * The SearchView is the action view of the toolbar menu's search item, so this only works once
     * that menu has been inflated.
     */
    private fun GlobalSearchActivity.searchView() = requireViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView as SearchView

    private fun GlobalSearchActivity.list(): RecyclerView = requireViewById(R.id.searchResultsRecyclerView)

    private fun GlobalSearchActivity.texts(): List<String> = AppHost.visibleText(list())

    /** The row showing [text] (scrolled to if not on screen). */
    private fun RecyclerView.row(text: String): View {
        // Looks only at attached children, because a RecyclerView has views only for the positions
        // currently laid out.
        val shown = { (0 until childCount).map(::getChildAt).firstOrNull { text in AppHost.visibleText(it) } }
        // Checks before each scroll, so a row already on screen is found without moving the list;
        // at most itemCount scrolls happen.
        for (position in 0 until adapter!!.itemCount) {
            shown()?.let { return it }
            scrollToPosition(position)
            // Idling the main looper lets the scroll lay out new rows before the next check.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If the text never shows, the !! throws and fails the test.
        return shown()!!
    }

    /** Submits [query] and waits for its results. */
    private fun GlobalSearchActivity.search(query: String, expected: String) {
        // Passing true submits the query; results arrive asynchronously, so the test polls for a
        // text known to be in them.
        searchView().setQuery(query, true)
        waitUntil { expected in texts() }
    }

    /**
     * Each call takes the next intent off the queue, so consecutive calls return consecutive
     * starts.
     */
    private fun startedIntent(): Intent = shadowOf(AppHost.app()).nextStartedActivity

    @Test
    fun typingSuggestsEarlierQueriesAndFirstHits() {
        // Adds an earlier query for the signed-in user, so typing a prefix of it can suggest it.
        StubTimelineRoutes.of(server).getAsJsonObject("searches").add("u-anna", JsonArray().apply { add("bakery") })
        val screen = open()
        // Passing false only types the text, so the list shows suggestions instead of full
        // results.
        screen.searchView().setQuery("bak", false)
        waitUntil { "Bakery" in screen.texts() }
        assertTrue(screen.texts().containsAll(listOf("Search for “bak”", "Search for “bakery”", "Cato Bakker")))

        // a suggested query runs its search
        screen.list().row("Search for “bakery”").performClick()
        // A group header with a count shows that the full search ran, not just the suggestions.
        waitUntil { "Groups (1)" in screen.texts() }
    }

    @Test
    fun resultsComeByTypeWithTheirFilters() {
        val screen = open()
        screen.search("bak", "Groups (2)")
        assertTrue(screen.texts().containsAll(listOf("People (2)", "Cato Bakker", "Dirk Bakker", "Bakery")))
        val chips = screen.requireViewById<ChipGroup>(R.id.filtersChipGroup)
        // The chip order follows the result sections, and the All count is their sum: 2 + 2 + 1 +
        // 1 = 6.
        assertEquals(listOf("All (6)", "People (2)", "Groups (2)", "Departments (1)", "Updates (1)"),
            (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
    }

    @Test
    fun aFilterChipScrollsToItsSection() {
        val screen = open()
        screen.search("a", "People (7)")
        val chips = screen.requireViewById<ChipGroup>(R.id.filtersChipGroup)
        (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.first { it.text.startsWith("Comments") }.performClick()
        // Three seconds of virtual time lets the smooth scroll to the section finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val first = (screen.list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        assertTrue(AppHost.visibleText(screen.list().getChildAt(0)).first().startsWith("Comments"))
        // The Comments header is the first attached row but is not at position 0, so the list
        // really scrolled.
        assertTrue(first > 0)
    }

    @Test
    fun showAllOpensEveryHitOfTheType() {
        val screen = open()
        screen.search("a", "People (7)")
        screen.list().row("Show all 7 people").performClick()
        AppHost.idle()
        val detail = next<GlobalSearchDetailActivity>()
        val list = detail.requireViewById<RecyclerView>(R.id.drilldownRecyclerView)
        // Eight adapter items for seven people leaves one more item beside the hits.
        waitUntil { "People (7)" in AppHost.visibleText(list) && list.adapter!!.itemCount == 8 }
    }

    @Test
    fun aResultOpensItsScreen() {
        val screen = open()
        screen.search("bak", "Groups (2)")
        screen.list().row("Bakery").performClick()
        AppHost.idle()
        startedIntent().let {
            assertEquals(GroupActivity::class.java.name, it.component!!.className)
            assertEquals("g-bakery", it.getStringExtra("GROUP_EID"))
        }
        // The same list is reused for the second tap; the next startedIntent call returns this
        // later intent.
        screen.list().row("Photos and a film of the new bakery corner").performClick()
        AppHost.idle()
        startedIntent().let {
            assertEquals(UpdateDetailActivity::class.java.name, it.component!!.className)
            assertEquals("msg-3", it.getStringExtra("MESSAGE_EID"))
        }
    }

    @Test
    fun theFeedbackRowOpensTheNetworksSupportPage() {
        val screen = open()
        screen.search("bak", "Groups (2)")
        screen.list().row("Not what you were looking for? Tell us").performClick()
        AppHost.idle()
        startedIntent().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://north.vallelix.nl/help", it.dataString)
        }
    }

    @Test
    fun aFailedSearchShowsTheErrorAndRetries() {
        // The test expects the first search to fail under this setting and the retry to succeed.
        StubTimelineRoutes.of(server).addProperty("failSearches", 1)
        val screen = open()
        screen.searchView().setQuery("bak", true)
        val error = screen.requireViewById<View>(R.id.layoutError)
        waitUntil { error.visibility == View.VISIBLE }
        screen.requireViewById<View>(R.id.errorTryAgainButton).performClick()
        waitUntil { "Groups (2)" in screen.texts() }
        // After a successful retry the error layout is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, error.visibility)
    }
}
