/*
 * Robolectric tests of the event composer for the north network. They cover creating a public
 * event with a cropped and uploaded cover, refusing an end before the start, editing a seeded
 * event, and keeping an edited title when the all-day switch changes. The sign-in before each test
 * stores the network eid the composer is started for. Dates are set through ComposeEventViewModel,
 * everything else through the views. Results are read from the events the stub news routes keep on
 * the server.
 */
package com.vallelix

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.vallelix.feature.options.HeaderOptionsFragment
import android.widget.TextView
import com.vallelix.controller.adapter.delegates.renderers.events.EventDateTimeRenderer.EventDateTimeType
import com.vallelix.feature.compose.event.ComposeEventActivity
import com.vallelix.feature.compose.event.ComposeEventState.ComposerEventType
import com.vallelix.feature.compose.event.ComposeEventViewModel
import com.vallelix.host.AppHost
import com.vallelix.host.StubNewsRoutes
import androidx.lifecycle.ViewModelProvider
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDateTime

class NewsEventsTest : AppTestBase() {

    @Before
    fun signIn() {
        signInAs()
        // The network eid is stored before any screen starts, because each test opens the composer
        // straight away for n-north.
        storage.storeNetworkEid("n-north")
    }

    /**
     * Reads the events array the stub news routes hold for n-north, so a test sees what the server
     * saved.
     */
    private fun events() = StubNewsRoutes.of(server, "n-north").getAsJsonArray("events").map { it.asJsonObject }

    /**
     * Starts a public-event composer with no existing event. It then waits until the recipient
     * button shows the network's name, which the tests take as the composer being loaded.
     */
    private fun composeEvent(): ComposeEventActivity = AppHost.start<ComposeEventActivity>(
        ComposeEventActivity.getStartIntent(AppHost.app(), "n-north", null, false, ComposerEventType.PUBLIC_EVENT)
    ).also { screen -> waitUntil { screen.requireViewById<TextView>(R.id.recipientNameButton).text == "North Store" } }

    /**
     * Uses the composer's own factory and the composer as owner, so date changes reach the same
     * view model the screen uses.
     */
    private val ComposeEventActivity.viewModel
        get() = ViewModelProvider(this, viewModelProviderFactory)[ComposeEventViewModel::class.java]

    private fun Activity.send() {
        // Sending is the options menu's send item, clicked through the shadow. The idle lets the
        // send run before the caller checks.
        shadowOf(this).clickMenuItem(R.id.send)
        AppHost.idle()
    }

    @Test
    fun publicEventWithCoverIsCreated() {
        val screen = composeEvent()
        screen.type(R.id.titleEditText, "Stock count")
        // Focus moves from field to field after typing, as a user's would before sending.
        screen.requireViewById<View>(R.id.titleEditText).requestFocus()
        screen.type(R.id.locationEditText, "Back office")
        screen.requireViewById<View>(R.id.locationEditText).requestFocus()
        screen.requireViewById<View>(R.id.bodyEditText).requestFocus()
        // a picked cover is cropped, then uploaded
        val file = File(AppHost.app().cacheDir, "cover.png")
        // Writes a real 64×64 PNG to the cache folder, so the picker result points at a readable
        // image.
        file.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        screen.click(R.id.coverImageButton)
        // The cover button opens HeaderOptionsFragment. Its second child view starts the image
        // picker read below.
        val menu = screen.supportFragmentManager.findFragmentByTag(HeaderOptionsFragment::class.java.simpleName)!!
        ((menu.requireView() as ViewGroup).getChildAt(1)).performClick()
        AppHost.idle()
        val picker = shadowOf(screen).nextStartedActivityForResult
        // Answers the picker with RESULT_OK and the file's URI. The composer then starts the
        // cropper.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppHost.idle()
        val cropper = shadowOf(screen).nextStartedActivityForResult
        // The cropper is actually started from its intent, so its done button yields the result
        // intent that is handed back next.
        val cropped = AppHost.start<Activity>(cropper.intent)
        cropped.click(R.id.doneButton)
        shadowOf(screen).receiveResult(cropper.intent, Activity.RESULT_OK, shadowOf(cropped).resultIntent)
        // Waits until the cover view is fully opaque, imageAlpha 255, before sending.
        waitUntil { screen.requireViewById<View>(R.id.coverImageView).let { (it as android.widget.ImageView).imageAlpha == 255 } }
        screen.send()
        waitUntil { screen.isFinishing }
        // single fails if the event is missing or was saved twice.
        val event = events().single { it["title"].asString == "Stock count" }
        assertEquals("Back office", event["location"].asString)
        assertEquals("n-north", event["recipientEid"].asString)
        // A header URL under /files/ shows the cover was uploaded and linked to the event.
        assertTrue(event["headerBackgroundUrl"].asString.contains("/files/"))
    }

    @Test
    fun eventEndingBeforeItStartsIsRefused() {
        val screen = composeEvent()
        screen.type(R.id.titleEditText, "Backwards")
        screen.requireViewById<View>(R.id.titleEditText).requestFocus()
        screen.requireViewById<View>(R.id.locationEditText).requestFocus()
        // The start is two days ahead with nanoseconds cleared, and the end is three hours
        // earlier: for example, a 14:00 start and an 11:00 end.
        val start = LocalDateTime.now().plusDays(2).withNano(0)
        screen.viewModel.onDateTimeSelected(start, EventDateTimeType.START_DATE)
        screen.viewModel.onDateTimeSelected(start.minusHours(3), EventDateTimeType.END_DATE)
        screen.send()
        assertEquals("The event can't end before it starts.", ShadowToast.getTextOfLatestToast())
        // Nothing is saved and the composer stays open.
        assertTrue(!screen.isFinishing && events().none { it["title"].asString == "Backwards" })
    }

    @Test
    fun eventIsEdited() {
        // editEventIntent loads the seeded event evt-1, and the wait holds until its title
        // appears.
        val screen = AppHost.start<ComposeEventActivity>(ComposeEventActivity.editEventIntent(AppHost.app(), "n-north", "evt-1"))
        waitUntil { screen.requireViewById<TextView>(R.id.titleEditText).text.toString() == "Summer barbecue" }
        assertEquals("North Store", screen.requireViewById<TextView>(R.id.recipientNameButton).text)
        screen.type(R.id.titleEditText, "Summer party")
        screen.requireViewById<View>(R.id.titleEditText).requestFocus()
        screen.requireViewById<View>(R.id.locationEditText).requestFocus()
        screen.send()
        waitUntil { screen.isFinishing }
        assertEquals("Summer party", events().single { it["eid"].asString == "evt-1" }["title"].asString)
    }

    @Test
    fun editedTitleStaysWhenTheComposerChanges() {
        val screen = AppHost.start<ComposeEventActivity>(ComposeEventActivity.editEventIntent(AppHost.app(), "n-north", "evt-1"))
        waitUntil { screen.requireViewById<TextView>(R.id.titleEditText).text.toString() == "Summer barbecue" }
        screen.type(R.id.titleEditText, "Summer party")
        // Toggling the all-day switch changes the composer, and the typed but unsaved title must
        // stay.
        screen.click(R.id.allDayEventSwitch)
        assertEquals("Summer party", screen.requireViewById<TextView>(R.id.titleEditText).text.toString())
    }
}
