package com.vallelix

import android.app.Activity
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.vallelix.feature.journeys.JourneyActivity
import com.vallelix.feature.journeys.detail.JourneyStepsFragment
import com.vallelix.feature.journeys.overview.filter.JourneyFilterActivity
import com.vallelix.feature.journeys.page.JourneyPagerState
import com.vallelix.feature.journeys.page.JourneyPagerViewModel
import com.vallelix.feature.journeys.quiz.QuizFragment
import com.vallelix.host.AppHost
import com.vallelix.host.StubJourneyRoutes
import com.vallelix.host.StubRoutes
import com.vallelix.module.data.model.domain.StepType
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class JourneysTest : AppTestBase() {

    private fun signIn() {
        val tokens = StubRoutes.issueTokens(server, "anna@example.com")
        storage.storeAccessToken(tokens["access_token"].asString, tokens["expires_in"].asInt)
        storage.storeRefreshToken(tokens["refresh_token"].asString)
    }

    /** Anna opens North Store in the network picker, and the journey centre from the bottom navigation. */
    private fun openCentre(): MainActivity {
        signIn()
        val picker = AppHost.start<SelectNetworkActivity>(SelectNetworkActivity.getStartIntent(AppHost.app(), false))
        picker.requireViewById<RecyclerView>(R.id.network_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.idle()
        return next<MainActivity>().also { it.click(R.id.journeyCenterScreen) }
    }

    private fun openJourney(eid: String): JourneyActivity {
        signIn()
        storage.storeNetworkEid("n-north")
        return AppHost.start(JourneyActivity.getStartIntent(AppHost.app(), eid))
    }

    private fun cards(activity: Activity) = activity.requireViewById<RecyclerView>(R.id.listJourneys).let { list ->
        (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.textTitle))?.text.toString() }
    }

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
        assertEquals("Welcome to North Store", cards(main).first())
        assertFalse("Our history" in cards(main))
    }

    @Test
    fun `the filter shows the completed journeys`() {
        val main = openCentre()
        main.click(R.id.filterView)
        val request = shadowOf(main).nextStartedActivityForResult
        val filter = AppHost.start<JourneyFilterActivity>(request.intent)
        filter.click(R.id.radioCompleted)
        assertTrue(filter.isFinishing)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        AppHost.idle()
        assertTrue(shown(main, main.getString(R.string.JOURNEYS_FILTER_COMPLETED)))
        assertEquals(listOf("Our history"), cards(main))
    }

    @Test
    fun `a failed list shows the error panel, and a tap on it loads again`() {
        val journeys = StubJourneyRoutes.journeys(server)
        val networks = journeys["networks"]
        journeys.add("networks", JsonPrimitive("broken"))
        val main = openCentre()
        assertTrue(shown(main, main.getString(R.string.JOURNEYS_REFRESH)))
        journeys.add("networks", networks)
        main.click(R.id.containerError)
        assertEquals(View.GONE, main.requireViewById<View>(R.id.containerError).visibility)
        assertEquals(6, main.requireViewById<RecyclerView>(R.id.listJourneys).adapter!!.itemCount)
    }

    @Test
    fun `without journeys the centre says so`() {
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
        assertEquals(2, text.count { it == journey.getString(R.string.JOURNEYS_READ) })
        assertTrue(journey.getString(R.string.JOURNEYS_QUIZ_LABEL) in text)
        assertTrue(progress("j-welcome")["viewed"].asBoolean)
    }

    @Test
    fun `a journey the user can't see says so`() {
        val journey = openJourney("j-nope")
        assertTrue(shown(journey, journey.getString(R.string.JOURNEYS_ACCESS_ERROR)))
        assertFalse(shown(journey, journey.getString(R.string.JOURNEYS_REFRESH)))
    }

    /** The quiz page of [stepEid], shown in its journey. */
    private fun quiz(journeyEid: String, stepEid: String): Pair<JourneyActivity, QuizFragment> {
        val journey = openJourney(journeyEid)
        val quiz = QuizFragment.getInstance(journeyEid, stepEid)
        journey.supportFragmentManager.beginTransaction().add(android.R.id.content, quiz).commitNow()
        AppHost.idle()
        return journey to quiz
    }

    private fun QuizFragment.choice(text: String) =
        requireView().requireViewById<android.widget.RadioGroup>(R.id.groupChoices).children.map { it as RadioButton }.first { it.text == text }

    @Test
    fun `a right answer to a quiz question is taken and shown right`() {
        val (journey, quiz) = quiz("j-safety", "s-s2")
        quiz.choice("23 kg").performClick()
        AppHost.idle()
        quiz.submitAnswer()
        AppHost.idle()
        assertEquals("c-s2b", progress("j-safety").getAsJsonObject("answers")["s-s2"].asString)
        assertEquals(journey.getColor(R.color.green_lighter), quiz.choice("23 kg").currentTextColor)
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
        assertEquals(journey.getColor(R.color.green_lighter), quiz.choice("Behind the bakery").currentTextColor)
    }

    @Test
    fun `marking the last page step done completes the journey`() {
        val journey = openJourney("j-tills")
        val steps = (journey.supportFragmentManager.findFragmentById(R.id.journeyNavHost) as NavHostFragment)
            .childFragmentManager.fragments.first() as JourneyStepsFragment
        val pager = ViewModelProvider(steps, steps.viewModelsFactory)[JourneyPagerViewModel::class.java]
        val states = mutableListOf<JourneyPagerState>()
        pager.observeUiState(journey) { states += it }
        pager.observeJourneySteps("j-tills")
        pager.setCurrentStep("s-t2", StepType.PAGE)
        AppHost.idle()
        assertTrue(states.last().stepDetails.isLastStepToCompletion)
        pager.markStepDone("j-tills", "s-t2")
        pager.goToNextStep()
        AppHost.idle()
        assertTrue(states.any { it.hasCompleted.get(it) != null })
        assertTrue(progress("j-tills").has("completedAt"))
    }

    @Test
    fun `the completion dialog shows the quiz score, and stays or closes`() {
        val journey = openJourney("j-history")
        val nav = (journey.supportFragmentManager.findFragmentById(R.id.journeyNavHost) as NavHostFragment).navController
        nav.navigate(R.id.journeyCompletionDialog, bundleOf("journeyEid" to "j-history"))
        AppHost.idle()
        var dialog = (journey.supportFragmentManager.findFragmentById(R.id.journeyNavHost) as NavHostFragment).childFragmentManager.fragments.last()
        val text = AppHost.visibleText(dialog.requireView())
        assertTrue(journey.getString(R.string.JOURNEYS_COMPLETED_MESSAGE_WITH_SCORE, "100%") in text)
        assertTrue("1. Where was the first store?" in text)
        dialog.requireView().requireViewById<View>(R.id.buttonStay).performClick()
        AppHost.idle()
        assertEquals(R.id.journeyStepsScreen, nav.currentDestination!!.id)
        nav.navigate(R.id.journeyCompletionDialog, bundleOf("journeyEid" to "j-history"))
        AppHost.idle()
        dialog = (journey.supportFragmentManager.findFragmentById(R.id.journeyNavHost) as NavHostFragment).childFragmentManager.fragments.last()
        dialog.requireView().requireViewById<View>(R.id.buttonClose).performClick()
        assertTrue(journey.isFinishing)
    }
}
