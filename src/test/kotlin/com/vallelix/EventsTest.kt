/*
 * Opens North Store events and checks both what the event screen shows and what its actions leave
 * in the server's data. Events are read through the news routes, while answers, reminders and
 * default reminders are read through the event routes. open waits for the title to load and the
 * refresh to stop, and composeEvent waits for the recipient before it types. Options go through
 * the shared chooseOption helper. One test edits the seeded event's JSON before opening it.
 */
package com.vallelix

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.vallelix.feature.compose.event.ComposeEventActivity
import com.vallelix.feature.compose.event.ComposeEventState.ComposerEventType
import com.vallelix.feature.event.audience.EventAudienceActivity
import com.vallelix.feature.event.detail.EventDetailActivity
import com.vallelix.feature.settings.eventreminders.defaulteventreminder.DefaultEventReminderSettingsActivity
import com.vallelix.feature.settings.eventreminders.eventreminder.EventReminderSettingsDialogFragment
import com.vallelix.host.AppHost
import com.vallelix.host.StubEventRoutes
import com.vallelix.host.StubNewsRoutes
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Events: the event screen (details, answers, reminders, audience, comments, options) and the composer's refusals. */
class EventsTest : AppTestBase() {

    @Before
    fun signIn() {
        openNorthStore()
    }

    /**
     * Null once the event is gone, as after the delete option.
     */
    private fun event(eid: String): JsonObject? =
        StubNewsRoutes.of(server, "n-north").getAsJsonArray("events").map { it.asJsonObject }.firstOrNull { it["eid"].asString == eid }

    /**
     * section names the kind of answer, and eid the event. The result maps user eids to what each
     * stored, or is null if that event has none yet.
     */
    private fun answers(section: String, eid: String) = StubEventRoutes.answers(server).getAsJsonObject(section).getAsJsonObject(eid)

    private fun open(eid: String = "evt-1"): EventDetailActivity =
        AppHost.start<EventDetailActivity>(EventDetailActivity.getIntent(AppHost.app(), "n-north", eid, false)).also { screen ->
            waitUntil { screen.textOf(R.id.eventTitleTextView).isNotEmpty() && !screen.requireViewById<SwipeRefreshLayout>(R.id.eventDetailSwipeRefreshLayout).isRefreshing }
        }

    private fun composeEvent(title: String): ComposeEventActivity = AppHost.start<ComposeEventActivity>(
        ComposeEventActivity.getStartIntent(AppHost.app(), "n-north", null, false, ComposerEventType.PUBLIC_EVENT)
    ).also { screen ->
        waitUntil { screen.textOf(R.id.recipientNameButton) == "North Store" }
        screen.type(R.id.titleEditText, title)
        // Focus moves from the title to the location field, as when a user leaves the title.
        screen.requireViewById<View>(R.id.titleEditText).requestFocus()
        screen.requireViewById<View>(R.id.locationEditText).requestFocus()
    }

    @Test
    fun `a seeded event shows its details and who answers`() {
        val screen = open()
        assertEquals("Summer barbecue", screen.textOf(R.id.eventTitleTextView))
        assertEquals("Car park", screen.textOf(R.id.eventLocationTextView))
        assertEquals("17:00 - 21:00", screen.textOf(R.id.eventTimeTextView))
        assertTrue(screen.textOf(R.id.eventCreatedAtTextView).contains("Anna"))
        // Checks only the leading count, since the text holds more than the number.
        assertTrue(screen.textOf(R.id.attendingTextView).startsWith("2"))
        assertEquals("1 maybe", screen.textOf(R.id.maybeTextView))
        assertEquals(2, screen.requireViewById<RecyclerView>(R.id.avatarListRecylerView).adapter!!.itemCount)
    }

    @Test
    fun `an event written in the app opens and takes an answer`() {
        val composer = composeEvent("Stock count")
        // Send is a menu item, so it is clicked through the shadow.
        shadowOf(composer).clickMenuItem(R.id.send)
        waitUntil { composer.isFinishing }
        // single fails if no event, or more than one, has this title.
        val eid = StubNewsRoutes.of(server, "n-north").getAsJsonArray("events").map { it.asJsonObject }
            .single { it["title"].asString == "Stock count" }["eid"].asString
        val screen = open(eid)
        assertEquals("Stock count", screen.textOf(R.id.eventTitleTextView))
        assertTrue(screen.requireViewById<View>(R.id.rsvpButtonsLinearLayout).isShown)
        screen.click(R.id.rsvpAttendingLinearLayout)
        // The server records YES for u-anna first, and the count on screen follows.
        waitUntil { answers("answers", eid)?.get("u-anna")?.asString == "YES" }
        waitUntil { screen.textOf(R.id.attendingTextView).startsWith("1") }
        // The attending label takes the attending colour once answered.
        assertEquals(screen.getColor(R.color.event_attending), screen.requireViewById<TextView>(R.id.rsvpAttendingTextView).currentTextColor)
    }

    @Test
    fun `a reminder is set for one event, and the default one in its settings`() {
        val screen = open()
        screen.click(R.id.rsvpReminderLinearLayout)
        val dialog = screen.supportFragmentManager.findFragmentByTag(EventReminderSettingsDialogFragment.TAG) as EventReminderSettingsDialogFragment
        val list = (dialog.dialog as AlertDialog).listView
        waitUntil { list.checkedItemPosition == 3 } // the default: 1 hour before
        // Picking item 4 stores 1440 for u-anna, the minutes in one day.
        list.performItemClick(null, 4, 4L)
        waitUntil { answers("reminders", "evt-1")?.get("u-anna")?.asInt == 1440 }
        waitUntil { screen.supportFragmentManager.findFragmentByTag(EventReminderSettingsDialogFragment.TAG) == null }
        // The snackbar offers the default reminder settings, and its action opens them.
        val snackbar = screen.window.decorView.findViewById<View>(R.id.snackbar_action) as TextView
        assertEquals(screen.getString(R.string.EVENT_REMINDER_DEFAULT_SETTINGS), snackbar.text.toString())
        snackbar.performClick()
        val settings = next<DefaultEventReminderSettingsActivity>()
        // A lambda, so the radio group is looked up again at click time.
        val none = { settings.requireViewById<ViewGroup>(R.id.defaultReminderRadioGroup).getChildAt(0) as RadioButton }
        // The default screen opens with item 3 checked, matching the dialog's default position.
        waitUntil { (settings.requireViewById<ViewGroup>(R.id.defaultReminderRadioGroup).getChildAt(3) as RadioButton).isChecked }
        none().performClick()
        // The first option stores JSON null as u-anna's default.
        waitUntil { StubEventRoutes.answers(server).getAsJsonObject("defaultReminders")["u-anna"].isJsonNull }
    }

    @Test
    fun `the audience lists the invitees by answer`() {
        val screen = open()
        screen.click(R.id.eventAttendeesLinearLayout)
        val audience = next<EventAudienceActivity>()
        val pager = audience.requireViewById<ViewPager>(R.id.audience_pager)
        // Page titles carry the count of each answer.
        assertEquals("Attending (2)", pager.adapter!!.getPageTitle(0))
        fun names(): List<String> {
            val list = pager.getChildAt(pager.currentItem).findViewById<RecyclerView>(R.id.userListRecyclerView)
            // Rows without a holder yet are dropped, so the size check waits until all are laid
            // out.
            return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
                .map { it.findViewById<TextView>(R.id.userListNameTextView).text.toString() }
        }
        waitUntil { names().size == 2 }
        assertTrue(names().all { it.startsWith("Bram") || it.startsWith("Eva") })
        // Page 1 holds the single maybe answer.
        pager.currentItem = 1
        waitUntil { names().singleOrNull()?.startsWith("Finn") == true }
    }

    @Test
    fun `a comment is posted on the event`() {
        val screen = open()
        screen.requireViewById<EditText>(R.id.commentContentEditText).setText("I'll bring salads")
        AppHost.idle()
        waitUntil { screen.requireViewById<View>(R.id.commentSendImageButton).isEnabled }
        screen.click(R.id.commentSendImageButton)
        waitUntil {
            // The comment is stored with type comment and evt-1 as its parent.
            server.state.getAsJsonArray("messages").map { it.asJsonObject }
                .any { it["type"].asString == "comment" && it["parentEid"]?.asString == "evt-1" && it["body"].asString == "I'll bring salads" }
        }
        val comments = screen.requireViewById<RecyclerView>(R.id.commentsRecycler)
        waitUntil { comments.adapter!!.itemCount == 1 }
    }

    @Test
    fun `the options cancel, reinstate, edit and delete the event`() {
        val screen = open()
        chooseOption(screen, R.string.OPTION_CANCEL_EVENT)
        waitUntil { screen.requireViewById<View>(R.id.eventCancelledLinearLayout).isShown }
        assertTrue(event("evt-1")!!["isCancelled"].asBoolean)
        // A cancelled event hides the answer buttons.
        assertFalse(screen.requireViewById<View>(R.id.rsvpButtonsLinearLayout).isShown)
        chooseOption(screen, R.string.OPTION_REINSTATE_EVENT)
        waitUntil { !screen.requireViewById<View>(R.id.eventCancelledLinearLayout).isShown }
        chooseOption(screen, R.string.OPTION_EDIT)
        // Edit starts the event composer with MESSAGE_EID. The shadow only records that start, so
        // the composer never runs.
        val editor = shadowOf(screen).nextStartedActivity
        assertEquals(ComposeEventActivity::class.java.name, editor.component!!.className)
        assertEquals("evt-1", editor.getStringExtra("MESSAGE_EID"))
        chooseOption(screen, R.string.OPTION_DELETE)
        // Delete closes the screen and removes the event from the server.
        waitUntil { screen.isFinishing }
        assertEquals(null, event("evt-1"))
    }

    @Test
    fun `an event without a title is refused`() {
        val composer = composeEvent("")
        // Sending without a title shows a toast and keeps the composer open.
        shadowOf(composer).clickMenuItem(R.id.send)
        AppHost.idle()
        assertEquals("The event needs a title.", ShadowToast.getTextOfLatestToast())
        assertFalse(composer.isFinishing)
        // Only the one seeded event remains.
        assertEquals(1, StubNewsRoutes.of(server, "n-north").getAsJsonArray("events").size())
    }

    @Test
    fun `the composer sends what is in the fields, the focused one too`() {
        val composer = composeEvent("Stock count")
        composer.type(R.id.bodyEditText, "Bring a pen")
        // The body field still has focus when send is pressed, and its text must be sent all the
        // same.
        composer.requireViewById<View>(R.id.bodyEditText).requestFocus()
        shadowOf(composer).clickMenuItem(R.id.send)
        waitUntil { composer.isFinishing }
        val created = StubNewsRoutes.of(server, "n-north").getAsJsonArray("events").map { it.asJsonObject }.last()
        assertEquals("Stock count" to "Bring a pen", created["title"].asString to created["body"].asString)
    }

    @Test
    fun `a past event that is reinstated no longer shows as cancelled`() {
        // Moves the seeded event into the past and marks it cancelled on the server before the
        // screen opens.
        event("evt-1")!!.apply { addProperty("startDate", "2020-06-20T17:00"); addProperty("endDate", "2020-06-20T21:00"); addProperty("isCancelled", true) }
        val screen = open()
        assertTrue(screen.requireViewById<View>(R.id.eventCancelledLinearLayout).isShown)
        chooseOption(screen, R.string.OPTION_REINSTATE_EVENT)
        waitUntil { !screen.requireViewById<View>(R.id.eventCancelledLinearLayout).isShown }
        // Reinstating clears isCancelled on the server too.
        assertFalse(event("evt-1")!!["isCancelled"].asBoolean)
    }
}
