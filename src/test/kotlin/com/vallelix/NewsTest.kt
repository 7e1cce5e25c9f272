/*
 * Robolectric tests that drive the news feature: the list on the main screen, its filter, the
 * composer, the detail screen and its options, all against a fake server whose JSON state is read
 * and changed directly through server.state. Each test starts from the North Store network opened
 * in signIn. Screens started for a result are started by hand from the captured intent, and their
 * result is handed back with receiveResult. Background loads are waited on with waitUntil or
 * AppHost.idle before anything is asserted.
 */
package com.vallelix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.vallelix.controller.adapter.delegates.NewsHeaderAdapterDelegate
import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import com.vallelix.feature.compose.news.ComposeNewsActivity
import com.vallelix.feature.compose.news.ComposeNewsViewModel
import com.vallelix.feature.news.detail.NewsDetailActivity
import com.vallelix.feature.news.filter.NewsFilterActivity
import com.vallelix.feature.options.AttachmentOption
import com.vallelix.feature.options.HeaderOptionsFragment
import com.vallelix.feature.user.list.UserListActivity
import com.vallelix.host.AppHost
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.util.dialog.AppDialogFragment
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import javax.imageio.ImageIO

class NewsTest : AppTestBase() {

    /**
     * Set in signIn before every test, so each test gets a freshly opened main screen.
     */
    private lateinit var main: MainActivity

    @Before
    fun signIn() {
        // Must run before newsList and the other helpers, since they all read main.
        main = openNorthStore()
    }

    /** Runs the main thread until [done] holds (the screens load in the background). */
    private fun news(eid: String): JsonObject? =
        server.state.getAsJsonArray("messages").map { it.asJsonObject }.firstOrNull { it["eid"].asString == eid }

    /**
     * The has check skips messages with no title key, because Gson's get returns null for a
     * missing key and asString would then throw; newsTitled("") matches only a message stored with
     * an empty title.
     */
    private fun newsTitled(title: String) = server.state.getAsJsonArray("messages").map { it.asJsonObject }
        .firstOrNull { it.has("title") && it["title"].asString == title }

    /** The main screen's news list, open from its menu, once its first page shows. */
    private fun newsList(): RecyclerView {
        shadowOf(main).clickMenuItem(R.id.newsScreen)
        // Lets the navigation to the news screen finish before the list view is looked up.
        AppHost.idle()
        val list = main.requireViewById<RecyclerView>(R.id.newsRecyclerView)
        // A positive count means the first page has arrived; the returned view stays the same as
        // later pages load into it.
        waitUntil { list.adapter!!.itemCount > 0 }
        return list
    }

    /** The title on the card at [position], scrolled into view ("" while the list is being laid out). */
    private fun RecyclerView.title(position: Int): String {
        // A holder exists only for a laid-out row, so the list is scrolled and idled first; a row
        // still not bound gives null and thus "", which callers wait past.
        scrollToPosition(position)
        AppHost.idle()
        return findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.newsTitleTextView)?.text?.toString().orEmpty()
    }

    /**
     * The header text stays empty until the item has loaded, so waiting on it means the body,
     * attachments and counters are shown when the helper returns.
     */
    private fun open(eid: String): NewsDetailActivity =
        AppHost.start<NewsDetailActivity>(NewsDetailActivity.getIntent(AppHost.app(), "n-north", eid, false)).also { screen ->
            waitUntil { screen.textOf(R.id.messageHeaderTextView).isNotEmpty() }
        }

    private fun Activity.send() {
        // Clicks only the send menu item; callers wait on isFinishing themselves, because a
        // refused send leaves the screen open.
        shadowOf(this).clickMenuItem(R.id.send)
        AppHost.idle()
    }

    @Test
    fun `the news list shows the newest first as its header and pages on`() {
        val list = newsList()
        // The first page holds 10 items; item 0 uses the header delegate, whose view type is its
        // class's hashCode.
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals(NewsHeaderAdapterDelegate::class.java.hashCode(), list.adapter!!.getItemViewType(0))
        assertEquals("Store renovation starts Monday", list.title(0))
        // Reaching row 9, the last of the first page, loads the next page, which brings the count
        // to 12, so row 11 is the last one.
        waitUntil { list.title(9).isNotEmpty() && list.adapter!!.itemCount == 12 }
        assertEquals("Holiday requests", list.title(11))
    }

    @Test
    fun `a refresh shows news published since`() {
        val list = newsList()
        // Setting createdAt to now makes news-12 the newest item, so the refresh must put it
        // first.
        news("news-12")!!.addProperty("createdAt", System.currentTimeMillis())
        val refresh = main.requireViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)
        pull(refresh)
        waitUntil { list.title(0) == "Holiday requests" }
    }

    @Test
    fun `the filter shows the drafts, and a draft opens in the composer`() {
        val list = newsList()
        main.click(R.id.filterView)
        // The filter screen is not run for a result by Robolectric, so it is started from the
        // captured request and its result is delivered back by hand.
        val request = shadowOf(main).nextStartedActivityForResult
        val filter = AppHost.start<NewsFilterActivity>(request.intent)
        filter.click(R.id.filterDraft)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        // After the draft filter the list holds exactly one row, the seeded draft.
        waitUntil { list.adapter!!.itemCount == 1 && list.title(0) == "Draft: team outing" }
        assertEquals(main.getString(R.string.NEWS_FILTER_DRAFT), main.textOf(R.id.filterView))
        // Tapping a draft opens the composer rather than the detail screen.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.idle()
        assertEquals(ComposeNewsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun `news written from the button shows in the news list`() {
        val list = newsList()
        waitUntil { main.requireViewById<View>(R.id.main_fab).isShown }
        main.click(R.id.main_fab)
        val request = shadowOf(main).nextStartedActivityForResult
        val screen = AppHost.start<ComposeNewsActivity>(request.intent)
        // The recipient button shows the network's name once the composer has loaded its default
        // recipient; typing before that could race the load.
        waitUntil { screen.textOf(R.id.recipientSelectionButton) == "North Store" }
        screen.type(R.id.titleEditText, "Inventory on Friday")
        screen.type(R.id.bodyEditText, "Please stay an hour longer.")
        screen.send()
        waitUntil { screen.isFinishing }
        // The server already holds the new item before any result reaches the main screen.
        assertEquals("Please stay an hour longer.", newsTitled("Inventory on Friday")!!["body"].asString)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).resultIntent)
        // The main screen's list refreshes only on a pull, so the new item shows at row 0 only
        // after it.
        pull(main.requireViewById(R.id.pullToRefreshLayout))
        waitUntil { list.title(0) == "Inventory on Friday" }
    }

    @Test
    fun `news gets a cropped cover from the gallery`() {
        val screen = AppHost.start<ComposeNewsActivity>(ComposeNewsActivity.newNewsIntent(AppHost.app(), "n-north", null))
        waitUntil { screen.textOf(R.id.recipientSelectionButton) == "North Store" }
        screen.type(R.id.titleEditText, "New cover")
        val file = File(AppHost.app().cacheDir, "cover.png")
        // A 64 by 64 PNG in the cache directory stands in for the image picked from the gallery.
        file.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        screen.click(R.id.coverImageButton)
        // The options menu is found by its class's simple name as tag; the click goes to the
        // second child of its root view.
        val menu = screen.supportFragmentManager.findFragmentByTag(HeaderOptionsFragment::class.java.simpleName)!!
        ((menu.requireView() as ViewGroup).getChildAt(1)).performClick()
        AppHost.idle()
        val picker = shadowOf(screen).nextStartedActivityForResult
        // The gallery's answer is a data URI pointing at the written file.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppHost.idle()
        // Picking the image starts the cropper for a result; it is started as a plain Activity
        // from that intent and its result is fed back the same way.
        val cropper = shadowOf(screen).nextStartedActivityForResult
        val cropped = AppHost.start<Activity>(cropper.intent)
        cropped.click(R.id.doneButton)
        shadowOf(screen).receiveResult(cropper.intent, Activity.RESULT_OK, shadowOf(cropped).resultIntent)
        // Waiting on full alpha means the cropped cover is shown before sending.
        waitUntil { screen.requireViewById<android.widget.ImageView>(R.id.coverImageView).imageAlpha == 255 }
        screen.send()
        waitUntil { screen.isFinishing }
        // The stored header image path contains "/files/", so the cover was uploaded before the
        // item was saved.
        assertTrue(newsTitled("New cover")!!["headerImage"].asString.contains("/files/"))
    }

    @Test
    fun `news without a title is refused`() {
        val screen = AppHost.start<ComposeNewsActivity>(ComposeNewsActivity.newNewsIntent(AppHost.app(), "n-north", null))
        waitUntil { screen.textOf(R.id.recipientSelectionButton) == "North Store" }
        screen.type(R.id.bodyEditText, "No title here")
        screen.send()
        assertEquals("The news item needs a title.", ShadowToast.getTextOfLatestToast())
        // The screen stays open and no item with an empty title reached the server.
        assertTrue(!screen.isFinishing && newsTitled("") == null)
    }

    @Test
    fun `news is edited`() {
        val screen = AppHost.start<ComposeNewsActivity>(ComposeNewsActivity.editNewsIntent(AppHost.app(), "n-north", "news-4", "n-north"))
        waitUntil { screen.textOf(R.id.titleEditText) == "Safety training dates" }
        // Clearing first makes the stored title exactly the typed text, not the loaded title
        // joined with it.
        screen.requireViewById<TextView>(R.id.titleEditText).text = ""
        screen.type(R.id.titleEditText, "Safety training moved")
        screen.send()
        waitUntil { screen.isFinishing }
        assertEquals("Safety training moved", news("news-4")!!["title"].asString)
    }

    @Test
    fun `a news item shows its body and attachments, and opens its recipients`() {
        val screen = open("news-3")
        assertEquals("Summer opening hours", screen.textOf(R.id.messageHeaderTextView))
        assertEquals("Read all about it: summer opening hours.", screen.textOf(R.id.messageBodyText))
        // The two children of the embed layout are the item's two attachments.
        assertEquals(2, screen.requireViewById<ViewGroup>(R.id.messageEmbedLayout).childCount)
        // Opening the item records the signed-in user u-anna as a reader on the server.
        assertTrue(news("news-3")!!["readers"].asJsonArray.any { it.asString == "u-anna" })
        screen.click(R.id.recipientLabelTextView)
        assertEquals(RecipientListActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun `a formatted news item shows its html`() {
        val screen = open("news-2")
        // Only the start of the rendered text is checked, so the HTML markup does not appear in
        // it.
        assertTrue(screen.textOf(R.id.messageBodyText).startsWith("Try the new rye bread."))
    }

    @Test
    fun `a news item is reacted to and commented on`() {
        val screen = open("news-3")
        screen.click(R.id.btnReaction)
        // Reactions are stored per user eid, so the key u-anna shows the signed-in user's reaction
        // was saved.
        waitUntil { news("news-3")!!.has("reactions") && news("news-3")!!.getAsJsonObject("reactions").has("u-anna") }
        screen.requireViewById<TextView>(R.id.commentContentEditText).text = "Noted, thanks"
        // Setting the text directly is followed by idle so the send button's enabled state can
        // follow the new text.
        AppHost.idle()
        waitUntil { screen.requireViewById<View>(R.id.commentSendImageButton).isEnabled }
        screen.click(R.id.commentSendImageButton)
        waitUntil {
            // A comment is stored as its own message whose parentEid is the commented item.
            server.state.getAsJsonArray("messages").map { it.asJsonObject }
                .any { it.has("parentEid") && it["parentEid"].asString == "news-3" && it["body"].asString == "Noted, thanks" }
        }
    }

    @Test
    fun `a news item is acknowledged`() {
        val screen = open("news-1")
        val button = screen.requireViewById<View>(R.id.acknowledgeNewsButton)
        assertTrue(button.isShown)
        screen.click(R.id.acknowledgeNewsButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { news("news-1")!!["acknowledgers"].asJsonArray.any { it.asString == "u-anna" } }
        waitUntil { !button.isShown }
        // The count includes the acknowledgement just made, and the button hides once it is saved.
        assertEquals("Acknowledged by 2", screen.textOf(R.id.acknowledgedByTextView))
    }

    @Test
    fun `the author opens who read and who acknowledged a news item`() {
        val screen = open("news-1")
        // The three readers counted here are the three rows the readers list must show.
        assertEquals("Read by 3", screen.textOf(R.id.readByTextView))
        screen.click(R.id.readByTextView)
        // The user lists are started normally, not for a result, so nextStartedActivity gives
        // their intents.
        val readers = AppHost.start<UserListActivity>(shadowOf(screen).nextStartedActivity)
        val list = readers.requireViewById<RecyclerView>(R.id.userListRecyclerView)
        waitUntil { list.adapter!!.itemCount == 3 }
        screen.click(R.id.acknowledgedByTextView)
        val acknowledgers = AppHost.start<UserListActivity>(shadowOf(screen).nextStartedActivity)
        val ackList = acknowledgers.requireViewById<RecyclerView>(R.id.userListRecyclerView)
        waitUntil { ackList.adapter!!.itemCount == 1 }
    }

    @Test
    fun `the options edit, duplicate and delete a news item`() {
        val screen = open("news-5")
        chooseOption(screen, R.string.OPTION_EDIT)
        // peek leaves the started intent queued; nextStartedActivity then takes it, so the next
        // option's assertion starts from an empty queue.
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(ComposeNewsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        chooseOption(screen, R.string.OPTION_DUPLICATE)
        // Duplicating leaves two items with the same title, the original and its copy.
        waitUntil { server.state.getAsJsonArray("messages").map { it.asJsonObject }.count { it.has("title") && it["title"].asString == "Welcome our new colleagues" } == 2 }
        // The copy is taken as the last one with that title and is stored as a draft.
        assertEquals("DRAFT", server.state.getAsJsonArray("messages").map { it.asJsonObject }
            .last { it.has("title") && it["title"].asString == "Welcome our new colleagues" }["status"].asString)

        chooseOption(screen, R.string.OPTION_DELETE)
        waitUntil { screen.isFinishing }
        // Deleting removes the item from the server and closes the screen.
        assertEquals(null, news("news-5"))
    }

    @Test
    fun `a file removed while it uploads is not sent with the news`() {
        val screen = AppHost.start<ComposeNewsActivity>(ComposeNewsActivity.newNewsIntent(AppHost.app(), "n-north", null))
        waitUntil { screen.textOf(R.id.recipientSelectionButton) == "North Store" }
        screen.type(R.id.titleEditText, "Rota")
        // Asking with the screen as owner and its own factory returns the same view model instance
        // the screen uses.
        val viewModel = ViewModelProvider(screen, screen.viewModelFactory)[ComposeNewsViewModel::class.java]
        var files = emptyList<ComposeAttachmentUiModel>()
        // Keeps files in step with the screen's UI state, so the picked file can be read back.
        viewModel.observeUiState(screen) { files = it.files }
        screen.onAttachmentOptionSelected(AttachmentOption.Attachment)
        val picker = shadowOf(screen).nextStartedActivityForResult
        val file = File(AppHost.app().cacheDir, "rota.txt").apply { writeText("Monday: Anna") }
        // The picked text file starts an upload; its server answer arrives later on the main
        // thread.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // removed before the upload's answer reaches the main thread
        viewModel.deleteAttachment(files.single())
        // Waits until the upload reached the server; the idle after it lets the late answer be
        // handled, and the removed file must not come back.
        waitUntil { server.state.getAsJsonArray("uploads").any { it.asJsonObject["name"].asString == "rota.txt" } }
        AppHost.idle()
        assertEquals(0, screen.requireViewById<RecyclerView>(R.id.filesRecyclerView).adapter!!.itemCount)
        screen.send()
        waitUntil { screen.isFinishing }
        assertEquals(0, newsTitled("Rota")!!["attachments"].asJsonArray.size())
    }

    @Test
    fun `over-size images are shrunk before they upload when the user agrees`() {
        val screen = AppHost.start<ComposeNewsActivity>(ComposeNewsActivity.newNewsIntent(AppHost.app(), "n-north", null))
        waitUntil { screen.textOf(R.id.recipientSelectionButton) == "North Store" }
        val file = File(AppHost.app().cacheDir, "shelves.png")
        // A 5000 by 4000 image is large enough for the composer to offer shrinking it.
        file.outputStream().use { Bitmap.createBitmap(5000, 4000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // uploads is a live reference to the server's array, so its size grows as uploads arrive.
        val uploads = server.state.getAsJsonArray("uploads")
        val before = uploads.size()
        screen.onAttachmentOptionSelected(AttachmentOption.ImageGallery)
        val picker = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { screen.supportFragmentManager.findFragmentByTag(AppDialogFragment.TAG) != null }
        val notice = screen.supportFragmentManager.findFragmentByTag(AppDialogFragment.TAG) as AppDialogFragment
        (notice.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { uploads.size() == before + 1 }
        val image = ImageIO.read(server.files[uploads.last().asJsonObject["eid"].asString]!!.inputStream())
        // The stored image keeps the 5:4 ratio: 5000 by 4000 scaled by 0.9 gives 4500 by 3600.
        assertEquals(4500 to 3600, image.width to image.height)
    }

    @Test
    fun `a notice shown in the composer closes when the screen is recreated`() {
        // Built through a controller rather than AppHost.start so the screen can be recreated.
        val controller = Robolectric.buildActivity(ComposeNewsActivity::class.java, ComposeNewsActivity.newNewsIntent(AppHost.app(), "n-north", null)).setup()
        AppHost.idle()
        // Tapping the description field shows a notice dialog fragment under
        // AppDialogFragment.TAG.
        controller.get().click(R.id.descriptionTextLayout)
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag(AppDialogFragment.TAG) is AppDialogFragment)
        // Recreating would normally restore fragments from saved state, yet the notice must not be
        // among them.
        controller.recreate()
        AppHost.idle()
        assertEquals(null, controller.get().supportFragmentManager.findFragmentByTag(AppDialogFragment.TAG))
    }
}
