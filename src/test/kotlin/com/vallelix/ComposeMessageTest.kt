/*
 * Drives the message composer and the user picker under Robolectric after North Store is opened,
 * then checks both the screens and what the server's state JSON holds. A picker is answered by
 * taking the intent the composer started for a result and feeding a result back. Files and images
 * are written to the app's cache dir and handed over as file URIs. Slow work is waited out with
 * waitUntil, which idles the main looper until its condition holds or time runs out. Assertions
 * then read the messages array and the uploaded files kept by the server.
 */
package com.vallelix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.feature.compose.message.ComposeMessageActivity
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.host.AppHost
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.io.File

class ComposeMessageTest : AppTestBase() {

    /** North Store is opened in the network picker, which stores it and its feature toggles. */
    @Before
    fun signIn() {
        openNorthStore()
    }

    /**
     * Starts a new-update composer for n-north. markdown picks which editor and action bar the
     * screen shows, and the tests address them by id: contentEditTextMarkDown versus
     * contentEditText.
     */
    private fun compose(markdown: Boolean = true): ComposeMessageActivity =
        AppHost.start(ComposeMessageActivity.newUpdateIntent(AppHost.app(), "n-north", null, true, markdown))

    /** A picture of the test's own, as the system picker would hand it back. */
    private fun picture(name: String, width: Int = 40, height: Int = 30): Uri {
        val file = File(AppHost.app().cacheDir, name)
        // A blank ARGB bitmap compressed as PNG gives a small, readable image. The default 40 by
        // 30 stays small, unlike the 5000 by 4200 image of the oversize test.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Answers the screen the composer started for a result (a picker) with [data]. */
    private fun Activity.answer(data: Intent?, resultCode: Int = Activity.RESULT_OK) {
        // Takes and removes the next intent started for a result, so each call answers the latest
        // pending picker once. A start for a result must be pending.
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, resultCode, data)
        AppHost.idle()
    }

    /** The send button of the editor in use (both action bars hold one). */
    private fun Activity.sendButton(markdown: Boolean = true): View =
        requireViewById<View>(if (markdown) R.id.markdownActionControlLayout else R.id.legacyActionControlLayout).requireViewById(R.id.sendImageButton)

    private fun Activity.send(markdown: Boolean = true) {
        sendButton(markdown).performClick()
        AppHost.idle()
    }

    /**
     * Reads the server state each time, so the list includes posts made since the previous call.
     */
    private fun messages() = server.state.getAsJsonArray("messages").map { it.asJsonObject }

    private fun RecyclerView.clickRow(position: Int) {
        // Only rows the RecyclerView has laid out have a holder, so position must be on screen.
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        AppHost.idle()
    }

    @Test
    fun `an update with an image, posted to a group, is held by the server`() {
        val composer = compose()
        // The composer starts out addressed to the network itself.
        assertEquals("North Store", composer.requireViewById<TextView>(R.id.recipientTextView).text.toString())
        composer.type(R.id.contentEditTextMarkDown, "Fresh apples today")

        composer.click(R.id.recipientLinearLayout)
        // peek leaves the picker intent queued. The test starts that activity itself, and answer
        // can still take the intent afterwards.
        val picker = AppHost.start<GroupSelectionActivity>(shadowOf(composer).peekNextStartedActivityForResult().intent)
        val groups = picker.requireViewById<RecyclerView>(R.id.groupsRecyclerView)
        waitUntil { groups.adapter!!.itemCount > 0 }
        groups.clickRow(1) // North Store, Bakery (with subgroups), Fresh produce, Tills
        // Opening a group with subgroups refills the same list instead of returning, so the list
        // is looked up again and awaited at two rows.
        val subgroups = picker.requireViewById<RecyclerView>(R.id.groupsRecyclerView)
        waitUntil { subgroups.adapter!!.itemCount == 2 } // Bakery itself, Early bakers
        // Row 1 of the two is Early bakers, whose eid the server later holds as g-bakery-early.
        subgroups.clickRow(1)
        // Passes back the picker's own result code and intent, as the system would when the picker
        // finishes.
        composer.answer(shadowOf(picker).resultIntent, shadowOf(picker).resultCode)
        assertEquals("Early bakers", composer.requireViewById<TextView>(R.id.recipientTextView).text.toString())

        composer.click(R.id.galleryImageButton)
        // Answers the gallery pick with a PNG. Send is enabled only some time later, hence the
        // wait.
        composer.answer(Intent().setData(picture("apples.png")))
        val send = composer.requireViewById<View>(R.id.sendImageButton)
        waitUntil { send.isEnabled }
        composer.click(R.id.sendImageButton)
        // Posting finishes the composer, and the RESULT_OK it sets is checked next.
        waitUntil { composer.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(composer).resultCode)
        val posted = messages().last()
        assertEquals("Fresh apples today", posted["body"].asString)
        assertEquals("g-bakery-early", posted["recipientEid"].asString)
        val image = posted.getAsJsonArray("attachments").single().asJsonObject
        // Pairing type with name checks both in one assertion, and both show in its failure
        // message.
        assertEquals("image" to "apples.png", image["type"].asString to image["name"].asString)
        // The attachment's eid keys the bytes the server received, which must not be empty.
        assertTrue(server.files.getValue(image["eid"].asString).isNotEmpty())
    }

    /** A file of the test's own with [bytes], as the system file picker would hand it back. */
    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(AppHost.app().cacheDir, name).apply { writeBytes(bytes) })

    /**
     * Depth-first search of the view tree that returns the first ListView found, so the GIF list
     * is found by type rather than by id.
     */
    private fun View.findList(): ListView? = when (this) {
        is ListView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findList() }
        else -> null
    }

    @Test
    fun `a video, a file and a GIF go with the update`() {
        val composer = compose()
        composer.click(R.id.videoImageButton)
        // ByteArray(64) { it.toByte() } gives the bytes 0 to 63, a non-empty file. The
        // failed-upload test shows an empty one is refused.
        composer.answer(Intent().setData(file("clip.mp4", ByteArray(64) { it.toByte() })))
        composer.click(R.id.attachmentImageButton)
        composer.answer(Intent().setData(file("notes.txt", "shift plan".toByteArray())))
        composer.click(R.id.attachGifImageButton)
        // The GIF picker is a dialog fragment tagged giphy_dialog, and its list lives in the
        // dialog's window, not the activity's views.
        val gifs = (composer.supportFragmentManager.findFragmentByTag("giphy_dialog") as DialogFragment).dialog!!.window!!.decorView.findList()!!
        // Waits for the server's three GIFs. Item 0 is the one later sent as gif-party.
        waitUntil { gifs.adapter.count == 3 }
        gifs.performItemClick(null, 0, 0)
        val send = composer.requireViewById<View>(R.id.sendImageButton)
        // Only the GIF can fill imagesRecyclerView here, so one item there means the pick has
        // landed.
        waitUntil { send.isEnabled && composer.requireViewById<RecyclerView>(R.id.imagesRecyclerView).adapter!!.itemCount == 1 }
        composer.click(R.id.sendImageButton)
        waitUntil { composer.isFinishing }

        val posted = messages().last()
        // Sorting by type gives file then video, and reversing gives video then file, whatever
        // order the server stored them in.
        assertEquals(listOf("video" to "clip.mp4", "file" to "notes.txt"),
            posted.getAsJsonArray("attachments").map { it.asJsonObject["type"].asString to it.asJsonObject["name"].asString }.sortedBy { it.first }.reversed())
        assertEquals("gif-party", posted.getAsJsonArray("giphyIds").single().asString)
    }

    @Test
    fun `a mentioned user is sent with the body`() {
        // Mentions are exercised in the plain, non-markdown editor.
        val composer = compose(markdown = false)
        composer.type(R.id.contentEditText, "Thanks @Ev")
        val suggestions = composer.requireViewById<RecyclerView>(R.id.mentionsRecyclerView)
        // Waits until the single suggestion for @Ev is shown and laid out, so clickRow finds its
        // holder.
        waitUntil { suggestions.isShown && suggestions.adapter!!.itemCount == 1 && suggestions.findViewHolderForAdapterPosition(0) != null }
        suggestions.clickRow(0)
        // The picked name replaces @Ev and is followed by a space.
        assertEquals("Thanks Eva Mulder ", composer.requireViewById<EditText>(R.id.contentEditText).text.toString())
        waitUntil { composer.sendButton(markdown = false).isEnabled }
        composer.send(markdown = false)
        waitUntil { composer.isFinishing }
        // The editor shows only the name, but the body sent holds the mention as @[name](eid).
        assertEquals("Thanks @[Eva Mulder](u-eva) ", messages().last()["body"].asString)
    }

    @Test
    fun `an update and a comment are edited in place`() {
        // Opens the seeded msg-4 for editing. Its text and image arrive from the server, hence the
        // wait on the editor.
        val update = AppHost.start<ComposeMessageActivity>(ComposeMessageActivity.editUpdateIntent(AppHost.app(), "n-north", "msg-4", true))
        val editor = update.requireViewById<EditText>(R.id.contentEditTextMarkDown)
        waitUntil { editor.text.toString() == "New shelves in aisle 3!" }
        assertEquals(1, update.requireViewById<RecyclerView>(R.id.imagesRecyclerView).adapter!!.itemCount)
        // setText replaces the whole text, so only the aisle number changes.
        update.type(R.id.contentEditTextMarkDown, "New shelves in aisle 4!")
        waitUntil { update.requireViewById<View>(R.id.sendImageButton).isEnabled }
        update.click(R.id.sendImageButton)
        waitUntil { update.isFinishing }

        val comment = AppHost.start<ComposeMessageActivity>(ComposeMessageActivity.editCommentIntent(AppHost.app(), "n-north", "cmt-13", "Anna de Vries", true))
        waitUntil { comment.requireViewById<EditText>(R.id.contentEditText).text.toString() == "They look great" }
        comment.type(R.id.contentEditText, "They look very good")
        waitUntil { comment.sendButton(markdown = false).isEnabled }
        comment.send(markdown = false)
        waitUntil { comment.isFinishing }

        val edited = messages().associateBy { it["eid"].asString }
        assertEquals("New shelves in aisle 4!", edited.getValue("msg-4")["body"].asString)
        // The edit keeps the existing attachment file-seed-1 instead of uploading a new one.
        assertEquals("file-seed-1", edited.getValue("msg-4").getAsJsonArray("attachments").single().asJsonObject["eid"].asString)
        // The comment is still of type comment after editing.
        assertEquals("They look very good" to "comment", edited.getValue("cmt-13")["body"].asString to edited.getValue("cmt-13")["type"].asString)
    }

    @Test
    fun `an empty update can't be posted`() {
        // Counts the messages first so the test can show that nothing was added.
        val count = messages().size
        val composer = compose()
        val send = composer.requireViewById<View>(R.id.sendImageButton)
        // Send starts disabled with no text and no attachment. The click below is made anyway, and
        // must neither finish the composer nor add a message.
        assertFalse(send.isEnabled)
        composer.click(R.id.sendImageButton)
        AppHost.idle()
        assertFalse(composer.isFinishing)
        assertEquals(count, messages().size)
    }

    @Test
    fun `a failed upload is reported and left out`() {
        val composer = compose()
        composer.click(R.id.attachmentImageButton)
        // A zero-byte file is refused: a toast appears, no row is added and send stays disabled.
        composer.answer(Intent().setData(file("empty.txt", ByteArray(0))))
        waitUntil { ShadowToast.getTextOfLatestToast() == composer.getString(R.string.ERROR_ATTACHING_FILE) }
        assertEquals(0, composer.requireViewById<RecyclerView>(R.id.filesRecyclerView).adapter!!.itemCount)
        assertFalse(composer.requireViewById<View>(R.id.sendImageButton).isEnabled)
    }

    @Test
    fun `an oversize image is shrunk once the user agrees`() {
        val big = File(AppHost.app().cacheDir, "poster.png")
        // A 5000 by 4200 one-bit image keeps the file small while its dimensions are large enough
        // to bring up the resize prompt.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(5000, 4200, java.awt.image.BufferedImage.TYPE_BYTE_BINARY), "png", big)
        val composer = compose()
        composer.click(R.id.galleryImageButton)
        composer.answer(Intent().setData(Uri.fromFile(big)))
        // The prompt is an AppDialogFragment, and its positive button agrees to the shrinking.
        waitUntil { composer.supportFragmentManager.findFragmentByTag("AppDialogFragment") != null }
        val dialog = (composer.supportFragmentManager.findFragmentByTag("AppDialogFragment") as DialogFragment).dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val send = composer.requireViewById<View>(R.id.sendImageButton)
        waitUntil { send.isEnabled }
        composer.click(R.id.sendImageButton)
        waitUntil { composer.isFinishing }
        val image = messages().last().getAsJsonArray("attachments").single().asJsonObject
        // The shrunk copy is renamed, so its name starts with Image_ instead of poster.png. The
        // name doubles as the failure message.
        assertTrue(image["name"].asString, image["name"].asString.startsWith("Image_"))
    }

    @Test
    fun `an attached image opens full screen`() {
        val composer = AppHost.start<ComposeMessageActivity>(ComposeMessageActivity.editUpdateIntent(AppHost.app(), "n-north", "msg-4", true))
        val images = composer.requireViewById<RecyclerView>(R.id.imagesRecyclerView)
        waitUntil { images.adapter!!.itemCount == 1 }
        // The thumbnail inside the row takes the click, not the row itself.
        images.findViewHolderForAdapterPosition(0)!!.itemView.requireViewById<View>(R.id.itemThumbnailImageView).performClick()
        AppHost.idle()
        // next takes the activity that the click started.
        val viewer = next<FullscreenImageActivity>()
        assertEquals("shelf.jpg", viewer.requireViewById<TextView>(R.id.imageNameTextView).text.toString())
    }

    /**
     * Starts the user picker directly. showClearAllButton makes btnClearFilters available for the
     * clear step below.
     */
    private fun pickUsers(selectMultiple: Boolean = true): SelectUsersActivity {
        val picker = AppHost.start<SelectUsersActivity>(
            SelectUsersActivity.newIntent(AppHost.app(), "n-north", selectMultiple = selectMultiple, showClearAllButton = true)
        )
        waitUntil { picker.requireViewById<RecyclerView>(R.id.allUsersRecycler).adapter!!.itemCount > 0 }
        return picker
    }

    /**
     * A row with no laid-out holder reads as the string "null", because toString of a null text
     * gives that.
     */
    private fun SelectUsersActivity.names() = requireViewById<RecyclerView>(R.id.allUsersRecycler).let { list ->
        (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it)?.itemView as TextView?)?.text.toString() }
    }

    @Test
    fun `users are searched, loaded page by page, selected, cleared and returned`() {
        val picker = pickUsers()
        val all = picker.requireViewById<RecyclerView>(R.id.allUsersRecycler)
        // the first page holds 8 members, less the signed-in user; the second page follows
        waitUntil { all.adapter!!.itemCount == 9 }
        // The signed-in user is left out of the list.
        assertFalse(picker.names().contains("Anna de Vries"))

        (picker.requireViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView as SearchView).setQuery("bakker", false)
        // The search is applied after a delay, so the looper clock is moved on 500 ms before the
        // filtered list is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitUntil { picker.names() == listOf("Cato Bakker", "Dirk Bakker") }
        // Both matches are selected, which fills the selected list with two entries.
        all.clickRow(0)
        all.clickRow(1)
        val selected = picker.requireViewById<RecyclerView>(R.id.selectedUsersRecycler)
        assertEquals(2, selected.adapter!!.itemCount)
        picker.click(R.id.btnClearFilters)
        assertEquals(0, selected.adapter!!.itemCount)

        // The bakker query is still in force, so row 1 is Dirk Bakker again and only u-dirk comes
        // back.
        all.clickRow(1)
        shadowOf(picker).clickMenuItem(R.id.done)
        // Done returns the selected eids as the SELECTED_USERS_EIDS string list.
        assertEquals(listOf("u-dirk"), shadowOf(picker).resultIntent.getStringArrayListExtra("SELECTED_USERS_EIDS"))
    }

    @Test
    fun `a single-select pick returns at once`() {
        val picker = pickUsers(selectMultiple = false)
        // With selectMultiple false, one click finishes with RESULT_OK. Row 0 of the unfiltered
        // list is u-bram.
        picker.requireViewById<RecyclerView>(R.id.allUsersRecycler).clickRow(0)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(listOf("u-bram"), shadowOf(picker).resultIntent.getStringArrayListExtra("SELECTED_USERS_EIDS"))
    }
}
