/*
 * Robolectric tests of the update detail screen and the screens it starts. They cover comments
 * with paging, refresh, sending, mentions and images, plus reactions, translation, the author's
 * profile, recipients, attachments, galleries, options, edit history and threaded replies. Each
 * test first opens the north network, then starts a screen for a seeded message eid and waits for
 * loading to end. The helpers read the stub server's messages array, so a test either changes
 * server state before acting or checks it afterwards. waitUntil is used wherever the screen loads
 * or sends in the background.
 */
package com.vallelix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.vallelix.feature.filepreview.FilePreviewActivity
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.options.message.MessageOptionsFragment
import com.vallelix.feature.reactions.ReactionsActivity
import com.vallelix.feature.threads.ThreadsDetailActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.host.AppHost
import com.vallelix.ui.activities.EditHistoryActivity
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.ui.activities.UpdateDetailActivity
import com.vallelix.feature.compose.message.ComposeMessageActivity
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class UpdateDetailTest : AppTestBase() {

    @Before
    fun signIn() {
        // Opens the network before each test, because every screen below is started for n-north.
        openNorthStore()
    }

    /**
     * Finds a message or comment by eid in the server state. It returns null when there is none,
     * as after a delete.
     */
    private fun message(eid: String): JsonObject? = server.state.getAsJsonArray("messages").map { it.asJsonObject }.firstOrNull { it["eid"].asString == eid }

    /**
     * A parent's comments are the messages of type comment whose parentEid matches. has() skips
     * messages without that field.
     */
    private fun comments(parent: String) = server.state.getAsJsonArray("messages").map { it.asJsonObject }
        .filter { it["type"].asString == "comment" && it.has("parentEid") && it["parentEid"].asString == parent }

    /**
     * Starts the detail screen for the given eid, msg-1 by default, and waits until its swipe
     * refresh stops, which marks the first load as done.
     */
    private fun open(eid: String = "msg-1"): UpdateDetailActivity =
        AppHost.start<UpdateDetailActivity>(UpdateDetailActivity.getStartIntent(AppHost.app(), "n-north", eid, false)).also { screen ->
            waitUntil { !screen.requireViewById<SwipeRefreshLayout>(R.id.updateDetailSwipeRefreshLayout).isRefreshing }
        }

    /**
     * Both the detail screen and the thread screen have a commentsRecycler, so this works on any
     * Activity.
     */
    private val Activity.comments get() = requireViewById<RecyclerView>(R.id.commentsRecycler)

    /** The body texts of the rows of a comment list. */
    private fun RecyclerView.bodies(): List<String> = (0 until adapter!!.itemCount).map {
        // Every row must be laid out. findViewHolderForAdapterPosition returns null otherwise, and
        // the !! then throws.
        findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.messageBodyText).text.toString()
    }

    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Clicks a child of a list row by id and idles, for buttons inside rows.
     */
    private fun View.clickChild(id: Int) {
        findViewById<View>(id).performClick()
        AppHost.idle()
    }

    /**
     * Pops the next activity the screen started. Each call consumes one, so a second call gives
     * the next started activity or null.
     */
    private fun startedIntent(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /** Sends [text] from the comment composer of [screen]. */
    private fun sendComment(screen: Activity, text: String) {
        screen.requireViewById<EditText>(R.id.commentContentEditText).setText(text)
        AppHost.idle()
        val send = screen.requireViewById<View>(R.id.commentSendImageButton)
        // The send button is enabled only once the composer has taken the text, so the click waits
        // for it.
        waitUntil { send.isEnabled }
        screen.click(R.id.commentSendImageButton)
    }

    @Test
    fun `a seeded update opens with its first page of comments`() {
        val screen = open()
        assertTrue(screen.textOf(R.id.messageBodyText).startsWith("New shelves in aisle 3!"))
        assertTrue(screen.textOf(R.id.messageHeaderTextView).contains("Bram Jansen"))
        // The first page holds ten comments, and the load-more label shows that more are left.
        waitUntil { screen.comments.adapter!!.itemCount == 10 }
        assertEquals("They look great", screen.comments.bodies().first())
        assertTrue(screen.requireViewById<View>(R.id.commentsLoadMoreTextView).isShown)
    }

    @Test
    fun `load more adds the next page and a refresh shows what changed`() {
        val screen = open()
        waitUntil { screen.comments.adapter!!.itemCount == 10 }
        screen.click(R.id.commentsLoadMoreTextView)
        // The second page brings the list to twelve. Nothing is left after that, so load-more
        // hides.
        waitUntil { screen.comments.adapter!!.itemCount == 12 }
        assertFalse(screen.requireViewById<View>(R.id.commentsLoadMoreTextView).isShown)

        // Changes are made directly in the server state, so only the pull can bring them to the
        // screen.
        message("cmt-12")!!.addProperty("body", "Agreed, see you Monday")
        message("msg-1")!!.addProperty("body", "New shelves in aisle 3 and 4!")
        val refresh = screen.requireViewById<SwipeRefreshLayout>(R.id.updateDetailSwipeRefreshLayout)
        pull(refresh)
        // After the refresh, the list is back to a first page of ten and the body shows the new
        // text.
        waitUntil { screen.comments.adapter!!.itemCount == 10 && screen.textOf(R.id.messageBodyText).contains("and 4") }
    }

    @Test
    fun `a new comment shows in the list and is held by the server`() {
        val screen = open()
        waitUntil { screen.comments.adapter!!.itemCount == 10 }
        sendComment(screen, "Shall I order more crates?")
        // Waits first for the server to hold the comment, then for the list to show it.
        waitUntil { comments("msg-1").any { it["body"].asString == "Shall I order more crates?" } }
        // Thirteen rows from a first page of ten: the twelve seeded comments plus the new one.
        // After sending, the list therefore holds every comment, with the new one last.
        waitUntil { screen.comments.adapter!!.itemCount == 13 }
        assertEquals("Shall I order more crates?", screen.comments.bodies().last())
        // The input is cleared after sending.
        assertEquals("", screen.textOf(R.id.commentContentEditText))
    }

    @Test
    fun `a second comment from the same screen goes to the update too`() {
        val screen = open()
        sendComment(screen, "Shall I order more crates?")
        waitUntil { comments("msg-1").any { it["body"].asString == "Shall I order more crates?" } }
        // A second send from the same composer must also reach msg-1.
        sendComment(screen, "Ten will do")
        waitUntil { comments("msg-1").any { it["body"].asString == "Ten will do" } }
    }

    @Test
    fun `an empty comment can't be sent`() {
        val screen = open()
        val before = comments("msg-1").size
        // Whitespace alone counts as empty: the button stays disabled, and the click adds no
        // comment.
        screen.requireViewById<EditText>(R.id.commentContentEditText).setText("   ")
        AppHost.idle()
        assertFalse(screen.requireViewById<View>(R.id.commentSendImageButton).isEnabled)
        screen.click(R.id.commentSendImageButton)
        AppHost.idle()
        assertEquals(before, comments("msg-1").size)
    }

    @Test
    fun `a comment mentions a user picked from the suggestions`() {
        val screen = open()
        val input = screen.requireViewById<EditText>(R.id.commentContentEditText)
        input.setText("Thanks @Ev")
        // The cursor is put at the end, after the @ query, so the suggestions are looked up for
        // it.
        input.setSelection(input.length())
        val suggestions = screen.requireViewById<RecyclerView>(R.id.commentMentionsListRecyclerView)
        waitUntil { suggestions.isShown && suggestions.adapter!!.itemCount == 1 }
        suggestions.row(0).performClick()
        AppHost.idle()
        // Picking a suggestion replaces the @ query with the user's name and a trailing space.
        assertEquals("Thanks Eva Mulder ", input.text.toString())
        screen.click(R.id.commentSendImageButton)
        // On the server, the mention is sent as @[name](eid) in place of the plain name.
        waitUntil { comments("msg-1").any { it["body"].asString == "Thanks @[Eva Mulder](u-eva) " } }
    }

    @Test
    fun `an image is attached to a comment and removed again`() {
        val screen = open()
        // the attach menu's "add image" (its popup is not a framework one Robolectric can click)
        val composer = screen.supportFragmentManager.findFragmentById(R.id.composeCommentContainer)!!
        // Reads the composer's private menuCallBack field by reflection and calls it with an
        // add-image item built on a MenuBuilder. Renaming that field breaks this test.
        val menu = composer.javaClass.getDeclaredField("menuCallBack").apply { isAccessible = true }.get(composer)
        val addImage = androidx.appcompat.view.menu.MenuBuilder(screen).add(0, R.id.action_add_image, 0, "")
        (menu as androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener).onMenuItemClick(addImage)
        AppHost.idle()
        val file = File(AppHost.app().cacheDir, "crate.png")
        // A 40×30 PNG on disk for the picker result to point at.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val started = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val files = screen.requireViewById<RecyclerView>(R.id.commentsFilesRecyclerView)
        // The file list appears with one item. Removing it empties the list and hides it again.
        waitUntil { files.isShown && files.adapter!!.itemCount == 1 }
        files.row(0).clickChild(R.id.itemRemoveButton)
        waitUntil { files.adapter!!.itemCount == 0 }
        assertFalse(files.isShown)
    }

    @Test
    fun `reacting is held by the server and the reactions screen lists who reacted`() {
        val screen = open()
        screen.click(R.id.btnReaction)
        // The reaction is stored under the user's eid in the message's reactions object, as LIKE.
        waitUntil { message("msg-1")!!.getAsJsonObject("reactions").has("u-anna") }
        assertEquals("LIKE", message("msg-1")!!.getAsJsonObject("reactions")["u-anna"].asString)
        // The count reaches 3 with the new reaction, matching the three names checked below.
        waitUntil { screen.textOf(R.id.txtReactionsCount) == "3" }

        screen.click(R.id.containerReactions)
        // The reactions screen is started from the intent the detail screen sent.
        val reactions = AppHost.start<ReactionsActivity>(startedIntent(screen))
        val list = reactions.requireViewById<RecyclerView>(R.id.reactorsRecyclerView)
        waitUntil { list.adapter!!.itemCount == 3 }
        // Names are compared as a set, so the list's order does not matter.
        val names = (0 until 3).map { (list.row(it) as TextView).text.toString() }.toSet()
        assertEquals(setOf("Eva Mulder", "Finn Visser", "Anna de Vries"), names)
    }

    @Test
    fun `an update is translated and shown in the original again`() {
        val screen = open()
        screen.click(R.id.seeTranslationView)
        waitUntil { screen.requireViewById<View>(R.id.translationLayout).isShown }
        // The translated body starts with a [translated] prefix, and the original body is hidden
        // while it shows.
        assertTrue(screen.textOf(R.id.translationBodyHtmlTextView).startsWith("[translated] New shelves"))
        assertFalse(screen.requireViewById<View>(R.id.messageBodyText).isShown)
        screen.click(R.id.seeOriginalLayout)
        assertFalse(screen.requireViewById<View>(R.id.translationLayout).isShown)
        assertTrue(screen.requireViewById<View>(R.id.messageBodyText).isShown)
        // the options then offer the translation again, not the original
        shadowOf(screen).clickMenuItem(R.id.action_options)
        AppHost.idle()
        // The options sheet is found by its TAG, and each row is read as a TextView.
        val options = screen.supportFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG)!!.requireView().requireViewById<ViewGroup>(R.id.optionsContainer)
        waitUntil { options.childCount > 0 }
        val labels = (0 until options.childCount).map { (options.getChildAt(it) as TextView).text.toString() }
        assertTrue(screen.getString(R.string.SEE_TRANSLATION) in labels && screen.getString(R.string.SEE_ORIGINAL) !in labels)
    }

    @Test
    fun `the author opens their profile with its about tab, the header link the recipients`() {
        val screen = open()
        screen.click(R.id.messageAvatarImageView)
        // Only the started intent is checked here. The profile is started separately below.
        assertEquals(UserActivity::class.java.name, startedIntent(screen).component!!.className)

        val eva = AppHost.start<UserActivity>(UserActivity.getStartIntent(AppHost.app(), "n-north", "u-eva"))
        // findViewById may return null before the content loads, so the wait compares the result
        // with true.
        waitUntil { eva.findViewById<View>(R.id.contentContainer)?.isShown == true }
        assertTrue(eva.textOf(R.id.phoneText).startsWith("+31 6 12345678"))
        assertEquals("eva@example.com", eva.textOf(R.id.emailText))
        assertTrue(eva.textOf(R.id.addressText).contains("1234 AB Utrecht"))
        assertTrue(eva.textOf(R.id.birthdayText).contains("1990"))

        // Taps the header's recipient span, and the recipients screen must be the next one
        // started.
        screen.viewModelOpenRecipients()
        assertEquals(RecipientListActivity::class.java.name, startedIntent(screen).component!!.className)
    }

    /** Taps the recipient part ("Fresh produce") of the header's text. */
    private fun UpdateDetailActivity.viewModelOpenRecipients() {
        val header = requireViewById<TextView>(R.id.messageHeaderTextView)
        val text = header.text as android.text.Spanned
        // indexOf gives -1 if the text is missing.
        val start = text.indexOf("Fresh produce")
        // Takes the spans over the first character of the recipient text. single throws unless
        // exactly one ClickableSpan covers it.
        text.getSpans(start, start + 1, android.text.style.ClickableSpan::class.java).single().onClick(header)
        AppHost.idle()
    }

    @Test
    fun `the recipients screen lists who the update went to`() {
        val screen = AppHost.start<RecipientListActivity>(RecipientListActivity.getStartIntent(AppHost.app(), "n-north", "msg-1"))
        val list = screen.requireViewById<RecyclerView>(R.id.recipientsRecyclerView)
        // Waits for any row. The first is the group the update went to.
        waitUntil { list.childCount > 0 }
        assertEquals("Fresh produce", (list.row(0) as TextView).text.toString())
    }

    @Test
    fun `attachments open the image viewer, the file preview and the file options`() {
        val screen = open()
        val embed = screen.requireViewById<android.view.ViewGroup>(R.id.messageEmbedLayout)
        // The first embed child is an image and the second a file, each starting its own viewer.
        embed.getChildAt(0).performClick()
        assertEquals(FullscreenImageActivity::class.java.name, startedIntent(screen).component!!.className)
        embed.getChildAt(1).performClick()
        AppHost.idle()
        val preview = startedIntent(screen)
        assertEquals(FilePreviewActivity::class.java.name, preview.component!!.className)
        // The preview is started from the intent to check the file name it shows.
        assertEquals("plan.pdf", AppHost.start<FilePreviewActivity>(preview).textOf(R.id.fileNameTextView))
        // The file row's own options button opens AttachmentFileOptionsFragment for the same file.
        embed.getChildAt(1).clickChild(R.id.message_options_image_button)
        val options = screen.supportFragmentManager.findFragmentByTag(com.vallelix.feature.filepreview.AttachmentFileOptionsFragment.TAG)!!
        assertEquals("plan.pdf", (options.requireView().findViewById<TextView>(R.id.fileNameTextView)).text.toString())
    }

    @Test
    fun `a gallery opens at the tapped image and a video plays`() {
        val screen = open("msg-3")
        val embed = screen.requireViewById<android.view.ViewGroup>(R.id.messageEmbedLayout)
        val pager = embed.getChildAt(0).findViewById<androidx.viewpager.widget.ViewPager>(R.id.message_embed_slider_layout)
        // msg-3's first embed is a slider of two images.
        assertEquals(2, pager.adapter!!.count)
        pager.getChildAt(0).performClick()
        val gallery = startedIntent(screen)
        assertEquals(FullscreenImageActivity::class.java.name, gallery.component!!.className)
        // The gallery intent carries both images in a string list extra. The key is found by
        // scanning the extras for the first string list.
        assertEquals(2, gallery.extras!!.keySet().mapNotNull { gallery.getStringArrayListExtra(it) }.first().size)
        embed.getChildAt(1).performClick()
        // The second embed of msg-3 is a video.
        assertEquals(com.vallelix.ui.activities.VideoActivity::class.java.name, startedIntent(screen).component!!.className)
    }

    @Test
    fun `the options edit in the composer, and delete removes the update and closes the screen`() {
        val screen = open("msg-2")
        chooseOption(screen, R.string.OPTION_EDIT)
        // Edit starts the composer in the background. peekNextStartedActivity does not consume the
        // intent, so startedIntent can still read it afterwards.
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(ComposeMessageActivity::class.java.name, startedIntent(screen).component!!.className)

        // Delete removes the message from the server and finishes the screen.
        chooseOption(screen, R.string.OPTION_DELETE)
        waitUntil { screen.isFinishing }
        assertEquals(null, message("msg-2"))
    }

    @Test
    fun `a deleted update tells it can't be found`() {
        // msg-gone is not on the server, and the screen tells so with a non-empty toast.
        open("msg-gone")
        assertTrue(ShadowToast.shownToastCount() > 0)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    @Test
    fun `a comment reacts and opens its thread, where a reply is sent`() {
        val screen = open()
        waitUntil { screen.comments.adapter!!.itemCount == 10 }
        // Reacts to row 1. Its reactions object may not exist until then, so has() is checked
        // first.
        screen.comments.row(1).clickChild(R.id.btnReactionComment)
        waitUntil { message("cmt-2")!!.has("reactions") && message("cmt-2")!!.getAsJsonObject("reactions").has("u-anna") }

        screen.comments.row(0).clickChild(R.id.containerReplyButton)
        // Row 0's reply button starts the thread screen for that comment.
        val thread = AppHost.start<ThreadsDetailActivity>(startedIntent(screen))
        waitUntil { thread.textOf(R.id.threadCommentBodyText) == "They look great" }
        // The seeded thread holds two replies, in the order checked below.
        waitUntil { thread.comments.adapter!!.itemCount == 2 }
        assertEquals(listOf("Thank you!", "Indeed"), thread.comments.bodies())
        sendComment(thread, "Happy to help")
        waitUntil { thread.comments.adapter!!.itemCount == 3 }
        // The reply is the last message appended to the server array. It must point at its comment
        // through parentCommentEid.
        val reply = message(server.state.getAsJsonArray("messages").last().asJsonObject["eid"].asString)!!
        assertEquals("cmt-1" to "Happy to help", reply["parentCommentEid"].asString to reply["body"].asString)
    }

    @Test
    fun `a comment's options sheet lists what the user may do`() {
        val screen = open()
        waitUntil { screen.comments.adapter!!.itemCount == 10 }
        screen.comments.row(0).clickChild(R.id.headerOptionsCompatImageButton)
        val sheet = screen.supportFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG)!!
        val options = sheet.requireView().findViewById<android.view.ViewGroup>(R.id.optionsContainer)
        waitUntil { options.childCount > 0 }
        val labels = (0 until options.childCount).map { (options.getChildAt(it) as TextView).text.toString() }
        // The user may report the first comment but not delete it.
        assertTrue(labels.contains(screen.getString(R.string.OPTION_REPORT_MESSAGE)))
        assertFalse(labels.contains(screen.getString(R.string.OPTION_DELETE)))
    }

    @Test
    fun `the edit history lists the versions of an edited update`() {
        val screen = AppHost.start<EditHistoryActivity>(EditHistoryActivity.getIntent(AppHost.app(), "n-north", "msg-2"))
        val list = screen.requireViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("The store opens at 8:00 on Saturday.", "The store opens at 9:00 on Saturday."), list.bodies())
    }

    @Test
    fun `a birthday the app can't read shows as it is, and a tap on it does nothing`() {
        // Sets a birthday text the app cannot read as a date.
        server.state.getAsJsonArray("users").map { it.asJsonObject }.first { it["eid"].asString == "u-eva" }.getAsJsonObject("profile").addProperty("birthday", "12 april")
        val eva = AppHost.start<UserActivity>(UserActivity.getStartIntent(AppHost.app(), "n-north", "u-eva"))
        waitUntil { eva.findViewById<View>(R.id.contentContainer)?.isShown == true }
        assertEquals("12 april", eva.textOf(R.id.birthdayText))
        eva.click(R.id.birthdayText)
        // The tap on that birthday starts no activity.
        assertEquals(null, shadowOf(eva).nextStartedActivity)
    }
}
