package com.vallelix

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.feature.file.list.FilesActivity
import com.vallelix.host.AppHost
import com.vallelix.host.StubRoutes
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.GroupActivityViewModel
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.OrganizationActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.models.GroupItemUiModel
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PeopleGroupsTest : AppTestBase() {

    @Before
    fun signIn() {
        val tokens = StubRoutes.issueTokens(server, "anna@example.com")
        storage.storeAccessToken(tokens["access_token"].asString, tokens["expires_in"].asInt)
        storage.storeRefreshToken(tokens["refresh_token"].asString)
        val picker = AppHost.start<SelectNetworkActivity>(SelectNetworkActivity.getStartIntent(AppHost.app(), false))
        picker.requireViewById<RecyclerView>(R.id.network_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.idle()
        main = next()
    }

    private lateinit var main: MainActivity

    private fun waitFor(done: () -> Boolean) {
        repeat(100) { if (done()) return; AppHost.idle() }
        assertTrue("timed out", done())
    }

    /** The texts of view [textId] in the first [count] rows, once the list has [count] rows. */
    private fun RecyclerView.names(count: Int, textId: Int = R.id.textMainText): List<String> {
        waitFor { adapter!!.itemCount == count }
        return (0 until count).map { findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(textId).text.toString() }
    }

    private fun RecyclerView.clickRow(position: Int) {
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        AppHost.idle()
    }

    private fun group(eid: String): GroupActivity = AppHost.start(GroupActivity.getStartIntent(AppHost.app(), "n-north", eid))

    @Test
    fun `a business unit's admin sees all its local departments`() {
        val region = GroupItemUiModel("g-region-north", "Region North", null, "admin", "business_unit", true)
        val screen = AppHost.start<OrganizationActivity>(OrganizationActivity.getStartIntent(AppHost.app(), "n-north", region))
        assertEquals("Region North", screen.supportActionBar!!.title)
        assertEquals(listOf("North bakery", "North tills"), screen.requireViewById<RecyclerView>(R.id.groupsList).names(2))
    }

    @Test
    fun `a department opens its group screen with the about tab`() {
        val region = GroupItemUiModel("g-region-north", "Region North", null, "admin", "business_unit", true)
        val departments = AppHost.start<OrganizationActivity>(OrganizationActivity.getStartIntent(AppHost.app(), "n-north", region))
        departments.requireViewById<RecyclerView>(R.id.groupsList).apply { names(2) }.clickRow(0)
        val screen = next<GroupActivity>()
        AppHost.idle()
        val about = ViewModelProvider(screen, screen.viewModelsFactory)[GroupActivityViewModel::class.java].observeUiState().value!!.groupAboutUiModel!!
        assertEquals(listOf("Bakers of Region North", "1", "Department"), listOf(about.description, about.numMembers.toString(), about.groupType))
    }

    @Test
    fun `a group's files open folder by folder, page by page, and back up`() {
        val screen = group("g-bakery")
        AppHost.idle()
        shadowOf(screen).clickMenuItem(R.id.action_group_files)
        val files = next<FilesActivity>()
        val list = files.requireViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Recipes", "Schedules", "Oven manual.pdf"), list.names(3, R.id.fileNameTextView))
        list.clickRow(1)
        // a page of 20 of the 22 schedules; scrolling to the end loads the rest
        waitFor { list.adapter!!.itemCount == 20 }
        list.scrollToPosition(19)
        waitFor { list.adapter!!.itemCount == 22 }
        assertEquals("Bakery files", files.requireViewById<TextView>(R.id.rootFolderNameTextView).text.toString())
        files.onBackPressed()
        AppHost.idle()
        assertEquals(3, list.names(3, R.id.fileNameTextView).size)
        assertEquals(View.GONE, files.requireViewById<View>(R.id.rootFolderContainer).visibility)
    }
}
