/*
 * Runs the journeys feature under Robolectric against stub journey and page routes. The tests
 * cover the journey centre's paged list, its filter, error and empty states, a journey's steps,
 * quiz answers, completion, the step pager, and custom pages opened from the network menu. Tests
 * change the stub's JSON before opening a screen to force failures or empty lists. Afterwards they
 * read back the progress that the app wrote, keyed by user and journey. Some tests reach a screen
 * through the UI from the centre. Others start JourneyActivity directly after signing in and
 * storing the network eid, or attach a QuizFragment or a navigation destination by hand.
 */
package com.vallelix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.vallelix.feature.journeys.JourneyActivity
import com.vallelix.feature.journeys.detail.JourneyStepsFragment
import com.vallelix.feature.journeys.overview.filter.JourneyFilterActivity
import com.vallelix.feature.journeys.page.JourneyPagerState
import com.vallelix.feature.journeys.page.JourneyPagerViewModel
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.journeys.quiz.QuizFragment
import com.vallelix.host.AppHost
import com.vallelix.host.StubJourneyRoutes
import com.vallelix.host.StubPageRoutes
import com.vallelix.module.data.model.domain.StepType
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.VideoActivity
import com.vallelix.ui.view.customView.htmlTextView.HtmlTextView
import java.time.Duration
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class JourneysTest : AppTestBase() {

    /** ... and the journey centre from the bottom navigation. */
    private fun openCentre(): MainActivity = openNorthStore().also { it.click(R.id.journeyCenterScreen) }

    /**
     * Signs in and stores the network eid before starting, because the journey opens directly and
     * not through the main screen.
     */
    private fun openJourney(eid: String): JourneyActivity {
        signInAs()
        storage.storeNetworkEid("n-north")
        return AppHost.start(JourneyActivity.getStartIntent(AppHost.app(), eid))
    }

    /**
     * Titles of bound view holders only; a position without a bound holder yields the string
     * "null" through toString on null.
     */
    private fun cards(activity: Activity) = activity.requireViewById<RecyclerView>(R.id.listJourneys).let { list ->
        (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.textTitle))?.text.toString() }
    }

    /**
     * The stub's progress record for the signed-in user and [journeyEid], which holds whatever the
     * app posted back.
     */
    private fun progress(journeyEid: String): JsonObject =
        StubJourneyRoutes.journeys(server).getAsJsonObject("progress").getAsJsonObject("u-anna/$journeyEid")

    private fun shown(activity: Activity, text: String) = text in AppHost.visibleText(activity)

    @Test
    fun `the journey centre lists the journeys to complete, newest first, page after page`() {
        val main = openCentre()
        assertEquals(main.getString(R.string.JOURNEYS_TITLE), main.supportActionBar!!.title)
        assertTrue(shown(main, main.getString(R.string.JOURNEYS_FILTER_TO_COMPLETE)))
        // five a page: the short first page fills the screen, so the second one follows
        assertEquals(6, main.requireViewById<RecyclerView>(R.id.listJourneys).adapter!!.itemCount)
        // The newest journey comes first.
        assertEquals("Welcome to North Store", cards(main).first())
        // This journey is the completed one (see the filter test), so it is not in the to-complete
        // list.
        assertFalse("Our history" in cards(main))
    }

    @Test
    fun `the filter shows the completed journeys`() {
        val main = openCentre()
        main.click(R.id.filterView)
        // The request is kept so the test can deliver the filter's result back to the main screen
        // itself.
        val request = shadowOf(main).nextStartedActivityForResult
        val filter = AppHost.start<JourneyFilterActivity>(request.intent)
        filter.click(R.id.radioCompleted)
        // Picking a radio button finishes the filter straight away, with no separate confirm step.
        assertTrue(filter.isFinishing)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        AppHost.idle()
        assertTrue(shown(main, main.getString(R.string.JOURNEYS_FILTER_COMPLETED)))
        assertEquals(listOf("Our history"), cards(main))
    }

    @Test
    fun `a failed list shows the error panel, and a tap on it loads again`() {
        val journeys = StubJourneyRoutes.journeys(server)
        // Keeps the original networks so they can be put back before the retry.
        val networks = journeys["networks"]
        // A primitive where an object is expected makes the list request fail.
        journeys.add("networks", JsonPrimitive("broken"))
        val main = openCentre()
        assertTrue(shown(main, main.getString(R.string.JOURNEYS_REFRESH)))
        journeys.add("networks", networks)
        // The data is restored first, so the tap on the error panel loads successfully.
        main.click(R.id.containerError)
        assertEquals(View.GONE, main.requireViewById<View>(R.id.containerError).visibility)
        assertEquals(6, main.requireViewById<RecyclerView>(R.id.listJourneys).adapter!!.itemCount)
    }

    @Test
    fun `without journeys the centre says so`() {
        // An empty array gives the network no journeys at all.
        StubJourneyRoutes.journeys(server).getAsJsonObject("networks").add("n-north", JsonArray())
        val main = openCentre()
        assertTrue(shown(main, main.getString(R.string.JOURNEYS_TO_COMPLETE_EMPTY)))
    }

    @Test
    fun `a card opens its journey's steps, and a new journey is marked viewed`() {
        val main = openCentre()
        main.requireViewById<RecyclerView>(R.id.listJourneys).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val journey = next<JourneyActivity>()
        val text = AppHost.visibleText(journey)
        assertTrue(text.containsAll(listOf("Welcome to North Store", "Our store", "Safety first", "Where is the fire exit?")))
        // Exactly two steps of this journey show as read.
        assertEquals(2, text.count { it == journey.getString(R.string.JOURNEYS_READ) })
        assertTrue(journey.getString(R.string.JOURNEYS_QUIZ_LABEL) in text)
        // Just opening the journey is enough to record it as viewed in the stub progress.
        assertTrue(progress("j-welcome")["viewed"].asBoolean)
    }

    @Test
    fun `a journey the user can't see says so`() {
        val journey = openJourney("j-nope")
        assertTrue(shown(journey, journey.getString(R.string.JOURNEYS_ACCESS_ERROR)))
        // An access error shows no refresh prompt, unlike a failed load.
        assertFalse(shown(journey, journey.getString(R.string.JOURNEYS_REFRESH)))
    }

    /** The quiz page of [stepEid], shown in its journey. */
    private fun quiz(journeyEid: String, stepEid: String): Pair<JourneyActivity, QuizFragment> {
        val journey = openJourney(journeyEid)
        val quiz = QuizFragment.getInstance(journeyEid, stepEid)
        // commitNow attaches the fragment synchronously over the content, outside the journey's
        // nav host.
        journey.supportFragmentManager.beginTransaction().add(android.R.id.content, quiz).commitNow()
        AppHost.idle()
        return journey to quiz
    }

    /**
     * Finds a choice by its label; first throws if no radio button has that text.
     */
    private fun QuizFragment.choice(text: String) =
        requireView().requireViewById<android.widget.RadioGroup>(R.id.groupChoices).children.map { it as RadioButton }.first { it.text == text }

    @Test
    fun `a right answer to a quiz question is taken and shown right`() {
        val (journey, quiz) = quiz("j-safety", "s-s2")
        quiz.choice("23 kg").performClick()
        AppHost.idle()
        // The answer is submitted through the fragment directly, without a submit button.
        quiz.submitAnswer()
        AppHost.idle()
        // The stored answer is the chosen choice's eid under the step's eid.
        assertEquals("c-s2b", progress("j-safety").getAsJsonObject("answers")["s-s2"].asString)
        assertEquals(journey.getColor(R.color.green_lighter), quiz.choice("23 kg").currentTextColor)
        // Once answered, the other choices are disabled.
        assertFalse(quiz.choice("40 kg").isEnabled)
    }

    @Test
    fun `a wrong answer is shown wrong, next to the right one`() {
        val (journey, quiz) = quiz("j-welcome", "s-w3")
        quiz.choice("Next to the tills").performClick()
        AppHost.idle()
        quiz.submitAnswer()
        AppHost.idle()
        assertEquals(journey.getColor(R.color.orange_warning), quiz.choice("Next to the tills").currentTextColor)
        // The wrong pick turns orange, and the right choice is still shown green beside it.
        assertEquals(journey.getColor(R.color.green_lighter), quiz.choice("Behind the bakery").currentTextColor)
    }

    @Test
    fun `marking the last page step done completes the journey`() {
        val journey = openJourney("j-tills")
        val steps = (journey.supportFragmentManager.findFragmentById(R.id.journeyNavHost) as NavHostFragment)
            .childFragmentManager.fragments.first() as JourneyStepsFragment
        // Using the steps fragment as owner with its factory returns the same ViewModel instance
        // that the screen uses.
        val pager = ViewModelProvider(steps, steps.viewModelsFactory)[JourneyPagerViewModel::class.java]
        val states = mutableListOf<JourneyPagerState>()
        // Every emitted state is collected in order, so the asserts can inspect the whole history.
        pager.observeUiState(journey) { states += it }
        pager.observeJourneySteps("j-tills")
        pager.setCurrentStep("s-t2", StepType.PAGE)
        AppHost.idle()
        // s-t2 must be the last step left before the journey counts as complete.
        assertTrue(states.last().stepDetails.isLastStepToCompletion)
        pager.markStepDone("j-tills", "s-t2")
        pager.goToNextStep()
        AppHost.idle()
        // Some emitted state must carry a non-null completion value.
        assertTrue(states.any { it.hasCompleted.get(it) != null })
        assertTrue(progress("j-tills").has("completedAt"))
    }

    @Test
    fun `the completion dialog shows the quiz score, and stays or closes`() {
        val journey = openJourney("j-history")
        val nav = (journey.supportFragmentManager.findFragmentById(R.id.journeyNavHost) as NavHostFragment).navController
        // Navigates straight to the completion dialog, passing the journey eid as its argument.
        nav.navigate(R.id.journeyCompletionDialog, bundleOf("journeyEid" to "j-history"))
        AppHost.idle()
        // The dialog is the newest child of the nav host, so it is last in the fragment list.
        var dialog = (journey.supportFragmentManager.findFragmentById(R.id.journeyNavHost) as NavHostFragment).childFragmentManager.fragments.last()
        val text = AppHost.visibleText(dialog.requireView())
        assertTrue(journey.getString(R.string.JOURNEYS_COMPLETED_MESSAGE_WITH_SCORE, "100%") in text)
        assertTrue("1. Where was the first store?" in text)
        dialog.requireView().requireViewById<View>(R.id.buttonStay).performClick()
        AppHost.idle()
        // Stay closes the dialog and returns to the steps screen.
        assertEquals(R.id.journeyStepsScreen, nav.currentDestination!!.id)
        nav.navigate(R.id.journeyCompletionDialog, bundleOf("journeyEid" to "j-history"))
        AppHost.idle()
        // Navigating again creates a new dialog, so it is looked up again.
        dialog = (journey.supportFragmentManager.findFragmentById(R.id.journeyNavHost) as NavHostFragment).childFragmentManager.fragments.last()
        dialog.requireView().requireViewById<View>(R.id.buttonClose).performClick()
        // Close finishes the whole journey activity.
        assertTrue(journey.isFinishing)
    }

    /** The step pager of the centre's journey [card] (the first), opened from the row of its first step. */
    private fun openPager(card: Int = 0): JourneyActivity {
        // [card] is the adapter position on the centre's list; the step row tapped is always the
        // first.
        openCentre().requireViewById<RecyclerView>(R.id.listJourneys).findViewHolderForAdapterPosition(card)!!.itemView.performClick()
        return next<JourneyActivity>().also {
            it.requireViewById<RecyclerView>(R.id.listJourneySteps).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            AppHost.idle()
        }
    }

    /** Lets the clock run (animations, smooth scrolls) until [done], for at most ten seconds. */
    private fun settle(done: () -> Boolean) {
        // The deadline is in real time, while each pass advances the looper by 100 ms of virtual
        // time.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives work off the main thread time to post its results.
            Thread.sleep(20)
        }
        // Fails the test if [done] is still false when the ten seconds are up.
        assertTrue(done())
    }

    @Test
    fun `the step pager shows a step's page, and marking it done moves on to the next step`() {
        val journey = openPager()
        assertTrue(shown(journey, "North Store opens at 7:00 and closes at 21:00, every day but Sunday."))
        journey.click(R.id.buttonMarkDone)
        settle { journey.requireViewById<ViewPager2>(R.id.viewPagerJourneyPage).currentItem == 1 }
        assertTrue(progress("j-welcome").getAsJsonArray("done").contains(JsonPrimitive("s-w1")))
        // On the second page the previous button appears.
        assertEquals(View.VISIBLE, journey.requireViewById<View>(R.id.buttonPrevious).visibility)
    }

    @Test
    fun `the step pager stays on a step that turns done, and each answer is stored for its own step`() {
        val journey = openPager(card = 1) // Safety on the shop floor
        val pager = journey.requireViewById<ViewPager2>(R.id.viewPagerJourneyPage)
        // The steps fragment's child fragment manager holds the pager's page fragments.
        val pages = (journey.supportFragmentManager.findFragmentById(R.id.journeyNavHost) as NavHostFragment).childFragmentManager.fragments.first().childFragmentManager
        fun answer(text: String) {
            (pages.fragments.first { it.isResumed } as QuizFragment).choice(text).performClick()
            AppHost.idle()
            journey.click(R.id.buttonSubmitAnswer)
        }
        journey.click(R.id.buttonMarkDone)
        settle { pager.currentItem == 1 }
        answer("23 kg")
        settle { progress("j-safety").getAsJsonObject("answers")?.has("s-s2") == true }
        AppHost.idle()
        // Answering a quiz marks the step done but does not advance the pager.
        assertEquals(1, pager.currentItem)
        journey.click(R.id.buttonNextStep)
        settle { pager.currentItem == 2 }
        answer("The shift leader")
        settle { progress("j-safety").has("completedAt") }
        // Each answer is stored under its own step, not both under the current one.
        assertEquals("c-s2b" to "c-s3a", progress("j-safety").getAsJsonObject("answers").let { it["s-s2"].asString to it["s-s3"].asString })
    }

    @Test
    fun `a step whose page can't be loaded says so`() {
        // Removing the page for the first step makes its page fail to load.
        StubPageRoutes.pages(server).getAsJsonObject("steps").remove("j-welcome/s-w1")
        val journey = openPager()
        assertTrue(shown(journey, journey.getString(R.string.JOURNEYS_PAGE_UNAVAILABLE_ERROR)))
        assertTrue(shown(journey, journey.getString(R.string.ERROR_GENERIC_TITLE)))
    }

    /** The network's menu item "About our store" opens the custom page page-welcome. */
    private fun openPage(): MainActivity = openNorthStore().also { main ->
        val menu = MenuBuilder(main).also { main.onCreateOptionsMenu(it) }
        // No options menu is shown in the test, so the menu is built by hand and the item is
        // chosen by its title.
        main.onOptionsItemSelected((0 until menu.size()).map(menu::getItem).first { it.title == "About our store" })
        AppHost.idle()
    }

    @Test
    fun `a menu item opens its custom page with its title and body`() {
        val main = openPage()
        val text = AppHost.visibleText(main)
        assertTrue("Welcome to North Store" in text)
        assertTrue(text.any { it.startsWith("Good to have you with us. Read the store handbook before your first shift.") })
    }

    @Test
    fun `a custom page translates, and shows the original again`() {
        val main = openPage()
        main.click(R.id.seeTranslationLayout)
        assertTrue(shown(main, "[translated] Welcome to North Store"))
        assertTrue(shown(main, main.getString(R.string.SEE_ORIGINAL)))
        main.click(R.id.seeTranslationLayout)
        assertTrue(shown(main, "Welcome to North Store"))
        assertTrue(shown(main, main.getString(R.string.SEE_TRANSLATION)))
    }

    @Test
    fun `a custom page's link, image and video open the browser, the image viewer and the player`() {
        val main = openPage()
        val body = main.requireViewById<HtmlTextView>(R.id.bodyHtmlTextView)
        // Sorting by span start puts the taps in body order: link, image, then video.
        val taps = (body.text as Spannable).let { t -> t.getSpans(0, t.length, ClickableSpan::class.java).sortedBy(t::getSpanStart) }
        fun tap(index: Int): Intent {
            taps[index].onClick(body)
            AppHost.idle()
            return shadowOf(AppHost.app()).nextStartedActivity
        }
        assertEquals(Intent.ACTION_VIEW to "https://www.example.com/store-handbook", tap(0).let { it.action to it.dataString })
        assertEquals(FullscreenImageActivity::class.java.name, tap(1).component!!.className)
        val video = tap(2)
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        // The player receives the video's stream address in the VIDEO_HLS extra.
        assertEquals("https://north.vallelix.nl/files/tour.m3u8", video.getStringExtra("VIDEO_HLS"))
    }
}
