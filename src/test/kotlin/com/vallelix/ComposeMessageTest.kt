package com.vallelix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.vallelix.feature.compose.message.ComposeMessageActivity
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.host.AppHost
import com.vallelix.host.StubRoutes
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ComposeMessageTest : AppTestBase() {

    @Before
    fun signIn() {
        val tokens = StubRoutes.issueTokens(server, "anna@example.com")
        storage.storeAccessToken(tokens["access_token"].asString, tokens["expires_in"].asInt)
        storage.storeRefreshToken(tokens["refresh_token"].asString)
        // North Store is opened in the network picker, which stores it and its feature toggles
        val picker = AppHost.start<SelectNetworkActivity>(SelectNetworkActivity.getStartIntent(AppHost.app(), false))
        picker.requireViewById<RecyclerView>(R.id.network_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.idle()
        next<MainActivity>()
    }

    private fun compose(markdown: Boolean = true): ComposeMessageActivity =
        AppHost.start(ComposeMessageActivity.newUpdateIntent(AppHost.app(), "n-north", null, true, markdown))

    /** Runs the main thread until [done] holds (uploads and posts run in the background). */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) { if (done()) return; AppHost.idle() }
        assertTrue("timed out", done())
    }

    /** A picture of the test's own, as the system picker would hand it back. */
    private fun picture(name: String, width: Int = 40, height: Int = 30): Uri {
        val file = File(AppHost.app().cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Answers the screen the composer started for a result (a picker) with [data]. */
    private fun Activity.answer(data: Intent?, resultCode: Int = Activity.RESULT_OK) {
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, resultCode, data)
        AppHost.idle()
    }

    private fun messages() = server.state.getAsJsonArray("messages").map { it.asJsonObject }

    private fun RecyclerView.clickRow(position: Int) {
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        AppHost.idle()
    }

    @Test
    fun `an update with an image, posted to a group, is held by the server`() {
        val composer = compose()
        assertEquals("North Store", composer.requireViewById<android.widget.TextView>(R.id.recipientTextView).text.toString())
        composer.type(R.id.contentEditTextMarkDown, "Fresh apples today")

        composer.click(R.id.recipientLinearLayout)
        val picker = AppHost.start<GroupSelectionActivity>(shadowOf(composer).peekNextStartedActivityForResult().intent)
        val groups = picker.requireViewById<RecyclerView>(R.id.groupsRecyclerView)
        waitFor { groups.adapter!!.itemCount > 0 }
        groups.clickRow(3) // North Store, Bakery, Fresh produce, Tills
        composer.answer(shadowOf(picker).resultIntent, shadowOf(picker).resultCode)
        assertEquals("Tills", composer.requireViewById<android.widget.TextView>(R.id.recipientTextView).text.toString())

        composer.click(R.id.galleryImageButton)
        composer.answer(Intent().setData(picture("apples.png")))
        val send = composer.requireViewById<android.view.View>(R.id.sendImageButton)
        waitFor { send.isEnabled }
        composer.click(R.id.sendImageButton)
        waitFor { composer.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(composer).resultCode)
        val posted = messages().last()
        assertEquals("Fresh apples today", posted["body"].asString)
        assertEquals("g-tills", posted["recipientEid"].asString)
        val image = posted.getAsJsonArray("attachments").single().asJsonObject
        assertEquals("image" to "apples.png", image["type"].asString to image["name"].asString)
        assertTrue(server.files.getValue(image["eid"].asString).isNotEmpty())
    }
}
