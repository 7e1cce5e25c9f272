/*
 * Robolectric tests for the people list, groups, organisation screens, group files, search and
 * group notification settings, run against a fake server whose state is changed to drive refreshes
 * and failures. Before each test, fifteen temporary members join North Store, so the people list
 * has a second page, and the network is opened. Because lists load and reload in the background,
 * reads go through expect or names, which retry until the rows are laid out. Screens opened from
 * menus are picked up with next or nextStartedActivity, and closing the server drives the error
 * paths.
 */
package com.vallelix

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.vallelix.feature.conversations.thread.ConversationThreadActivity
import com.vallelix.feature.file.list.FilesActivity
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.feature.search.SearchActivity
import com.vallelix.feature.settings.notification.NotificationSettingsActivity
import com.vallelix.feature.user.list.UserListFragment
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.host.AppHost
import com.vallelix.host.StubPeopleRoutes
import com.vallelix.ui.fragments.GroupsListFragment
import com.vallelix.usecase.GetUsersUseCase.UsersCollectionType
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.GroupActivityViewModel
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.OrganizationActivity
import com.vallelix.ui.models.GroupItemUiModel
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class PeopleGroupsTest : AppTestBase() {

    @Before
    fun signIn() {
        // North Store gets fifteen members more than the seed's ten, for a second page of people
        val north = server.state.getAsJsonArray("networks")[0].asJsonObject.getAsJsonObject("members")
        // 10..24 is inclusive: fifteen users, u-temp10 to u-temp24, which with the seed's ten
        // gives the 25 people the paging test expects.
        for (i in 10..24) {
            server.state.getAsJsonArray("users").add(JsonObject().apply {
                addProperty("eid", "u-temp$i"); addProperty("firstName", "Temp"); addProperty("lastName", "$i")
            })
            north.add("u-temp$i", JsonObject().apply { add("permissions", JsonArray()) })
        }
        // Opened only after the seeding so the first load already sees the extra members.
        main = openNorthStore()
    }

    private lateinit var main: MainActivity

    /** Asserts what [read] gives once it gives [expected]: lists load and reload in the background. */
    private fun <T> expect(expected: T, read: () -> T) {
        // Up to 100 tries, each followed by idle; runCatching turns a throw, such as a row not yet
        // laid out, into a miss, while the last read runs unguarded so its value or exception
        // fails the test.
        repeat(100) { if (runCatching(read).getOrNull() == expected) return; AppHost.idle() }
        assertEquals(expected, read())
    }

    /** The texts of view [textId] in the rows laid out (pronouns left out). */
    private fun RecyclerView.texts(textId: Int) = (0 until adapter!!.itemCount).mapNotNull {
        // Rows without a holder are skipped, and text from " (" on is cut, so "Name (she/her)"
        // reads as "Name".
        findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(textId)?.text?.toString()?.substringBefore(" (")
    }

    private fun Activity.people() = requireViewById<RecyclerView>(R.id.userListRecyclerView)

    private fun openPeople() {
        // Switching the bottom navigation opens the people screen, which starts filtered to the
        // user's first business unit.
        main.requireViewById<BottomNavigationView>(R.id.main_bottom_navigation).selectedItemId = R.id.peopleScreen
        // the user's first business unit
        expect(listOf("Anna de Vries", "Ivo Hendriks")) { main.people().texts(R.id.userListNameTextView) }
    }

    /** The search screen's field, once its menu is built. */
    private fun SearchActivity.field(): SearchView {
        // The toolbar menu is built after the screen starts, so findItem gives null until then.
        waitUntil { requireViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search) != null }
        return requireViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView as SearchView
    }

    /** Lets the typing delays pass (the search field's, then the list's own). */
    private fun settle() {
        // Advancing the main looper's clock by a second lets both delays run out before the queued
        // work is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppHost.idle()
    }

    /** The rows of the tab shown on the main screen's groups or organisation screen. */
    private fun shownGroups() = main.supportFragmentManager.findFragmentById(R.id.main_nav_host)!!.childFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.fragments.filterIsInstance<GroupsListFragment>().single { it.isResumed }.requireView().requireViewById<RecyclerView>(R.id.groupsList)

    private fun tabs() = main.requireViewById<TabLayout>(R.id.groups_tab_layout).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    /** The texts of view [textId] in the rows, once the list has [count] rows, all laid out. */
    private fun RecyclerView.names(count: Int, textId: Int = R.id.textMainText): List<String> {
        var shown = emptyList<String>()
        // Each pass re-reads the texts, and the wait ends only when the adapter count and the
        // number of laid-out rows both equal count.
        waitUntil { shown = texts(textId); adapter!!.itemCount == count && shown.size == count }
        return shown
    }

    private fun RecyclerView.clickRow(position: Int) {
        // Throws if the row is not laid out, so callers wait with names or expect first.
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        AppHost.idle()
    }

    private fun group(eid: String): GroupActivity = AppHost.start(GroupActivity.getStartIntent(AppHost.app(), "n-north", eid))

    @Test
    fun `a business unit's admin sees all its local departments`() {
        // The region is passed in directly as a ready-made model rather than picked from a list.
        val region = GroupItemUiModel("g-region-north", "Region North", null, "admin", "business_unit", true)
        val screen = AppHost.start<OrganizationActivity>(OrganizationActivity.getStartIntent(AppHost.app(), "n-north", region))
        assertEquals("Region North", screen.supportActionBar!!.title)
        assertEquals(listOf("North bakery", "North tills"), screen.requireViewById<RecyclerView>(R.id.groupsList).names(2))
    }

    @Test
    fun `a department opens its group screen with the about tab`() {
        val region = GroupItemUiModel("g-region-north", "Region North", null, "admin", "business_unit", true)
        val departments = AppHost.start<OrganizationActivity>(OrganizationActivity.getStartIntent(AppHost.app(), "n-north", region))
        // names(2) waits for both rows to be laid out before row 0 is clicked.
        departments.requireViewById<RecyclerView>(R.id.groupsList).apply { names(2) }.clickRow(0)
        val screen = next<GroupActivity>()
        AppHost.idle()
        // The about data is read from the screen's view model state rather than from its views.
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
        // The root shows its two folders before its one file.
        assertEquals(listOf("Recipes", "Schedules", "Oven manual.pdf"), list.names(3, R.id.fileNameTextView))
        list.clickRow(1)
        // a page of 20 of the 22 schedules; scrolling to the end loads the rest
        waitUntil { list.adapter!!.itemCount == 20 }
        list.scrollToPosition(19)
        waitUntil { list.adapter!!.itemCount == 22 }
        assertEquals("Bakery files", files.requireViewById<TextView>(R.id.rootFolderNameTextView).text.toString())
        // Back leaves the schedules folder for the root, where the folder header is hidden again.
        files.onBackPressed()
        AppHost.idle()
        assertEquals(3, list.names(3, R.id.fileNameTextView).size)
        assertEquals(View.GONE, files.requireViewById<View>(R.id.rootFolderContainer).visibility)
    }

    @Test
    fun `the people screen shows the user's business unit, or everyone through the group filter, page by page`() {
        openPeople()
        assertTrue("Region North" in AppHost.visibleText(main))
        main.click(R.id.filterView)
        val filter = shadowOf(main).nextStartedActivityForResult.intent
        val picker = AppHost.start<GroupSelectionActivity>(filter)
        val groups = picker.requireViewById<RecyclerView>(R.id.groupsRecyclerView)
        waitUntil { groups.adapter!!.itemCount > 0 }
        // The group filter is picked in its own screen; its result code and intent are delivered
        // back to main by hand.
        groups.clickRow(0) // North Store: all people
        shadowOf(main).receiveResult(filter, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The first page shows 20 of the 25 people; scrolling to row 19 loads the last 5.
        expect(20) { main.people().adapter!!.itemCount }
        assertTrue(main.getString(R.string.ALL_PEOPLE) in AppHost.visibleText(main))
        main.people().scrollToPosition(19)
        expect(25) { main.people().adapter!!.itemCount }
        // a pull starts again from the first page, whose end loads the next one again
        pull(main.requireViewById(R.id.swipeRefreshLayout))
        AppHost.idle()
        main.people().scrollToPosition(19)
        expect(25) { main.people().adapter!!.itemCount }
        // the filter stays when the people screen is left and opened again
        val navigation = main.requireViewById<BottomNavigationView>(R.id.main_bottom_navigation)
        // Leaving for the timeline and coming back reloads the first page of 20 while keeping the
        // all-people filter.
        navigation.selectedItemId = R.id.timelineScreen
        AppHost.idle()
        navigation.selectedItemId = R.id.peopleScreen
        expect(20) { main.people().adapter!!.itemCount }
        assertTrue(main.getString(R.string.ALL_PEOPLE) in AppHost.visibleText(main))
    }

    @Test
    fun `the people list shows the seeded pronouns`() {
        openPeople()
        expect("Anna de Vries (she/her)") { main.people().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.userListNameTextView).text.toString() }
    }

    /** The selected tab label's contrast with the first background behind the tab strip that has a colour. */
    private fun Activity.tabContrast(): Double {
        val tabs = requireViewById<TabLayout>(R.id.profile_tab_activity_tab_layout)
        // Walks from the tab strip up through its parents, taking each solid or shape-drawable
        // background colour, and stops at the first fully opaque one; first throws if no parent
        // has one.
        val strip = generateSequence<View>(tabs) { it.parent as? View }
            .mapNotNull { (it.background as? ColorDrawable)?.color ?: (it.background as? MaterialShapeDrawable)?.fillColor?.defaultColor }
            .first { Color.alpha(it) == 255 }
        // Compares the selected tab's text colour with that background; 3 is the ratio both states
        // must reach.
        return ColorUtils.calculateContrast(tabs.tabTextColors!!.getColorForState(intArrayOf(android.R.attr.state_selected), 0), strip)
    }

    @Test
    fun `the profile tabs read against their strip, expanded and collapsed`() {
        val user = AppHost.start<UserActivity>(UserActivity.getStartIntent(AppHost.app(), "n-north", "u-bram"))
        AppHost.idle()
        assertTrue(user.tabContrast() >= 3)
        // Collapsed without animation so the new colours apply at once.
        user.requireViewById<AppBarLayout>(R.id.profile_tab_activity_appbar).setExpanded(false, false)
        AppHost.idle()
        assertTrue(user.tabContrast() >= 3)
    }

    @Test
    fun `a pull reads the people again, a tap opens a person but not an anonymised one`() {
        openPeople()
        val region = server.state.getAsJsonArray("networks")[0].asJsonObject.getAsJsonArray("groups").map { it.asJsonObject }.first { it["eid"].asString == "g-region-north" }
        // Adding u-finn to the region makes the refresh bring a third person, who sorts between
        // the two others.
        region.getAsJsonArray("memberEids").add("u-finn")
        pull(main.requireViewById(R.id.swipeRefreshLayout))
        expect(listOf("Anna de Vries", "Finn Visser", "Ivo Hendriks")) { main.people().texts(R.id.userListNameTextView) }
        // Row 1 is the added, anonymised person: the tap only shows a toast and starts nothing.
        main.people().clickRow(1)
        assertEquals(main.getString(R.string.CONVERSATION_DELETED_USER_BANNER), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(AppHost.app()).nextStartedActivity)
        main.people().clickRow(2)
        val profile = shadowOf(AppHost.app()).nextStartedActivity
        // Row 2 opens the profile with the person's eid in the USER_EID extra.
        assertEquals(UserActivity::class.java.name to "u-ivo", profile.component!!.className to profile.getStringExtra("USER_EID"))
    }

    @Test
    fun `a list of people with chat on starts a chat with a person`() {
        // UserListFragment.getInstance(..., chatEnabled = true) is the list with chat buttons; no screen hosts it yet
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, UserListFragment.getInstance("n-north", UsersCollectionType.NETWORK, true)).commitNow()
        // Only the first two rows are checked, since the network list holds more people.
        expect(listOf("Anna de Vries", "Bram Jansen")) { main.people().texts(R.id.userListNameTextView).take(2) }
        main.people().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.userListChatButton).performClick()
        AppHost.idle()
        val chat = shadowOf(AppHost.app()).nextStartedActivity
        // The chat starts with the tapped person's eid as the only entry in user_eids.
        assertEquals(ConversationThreadActivity::class.java.name to arrayListOf("u-bram"), chat.component!!.className to chat.getStringArrayListExtra("user_eids"))
    }

    @Test
    fun `a typed people search shows the matches, then nothing found, then its failure`() {
        openPeople()
        shadowOf(main).clickMenuItem(R.id.action_search)
        val search = next<SearchActivity>()
        expect(listOf("Anna de Vries", "Ivo Hendriks")) { search.people().texts(R.id.userListNameTextView) }
        // setQuery with submit true runs the search as if typed and confirmed.
        search.field().setQuery("iv", true)
        expect(listOf("Ivo Hendriks")) { search.people().texts(R.id.userListNameTextView) }
        search.field().setQuery("zz", true)
        waitUntil { search.requireViewById<View>(R.id.emptyStateNestedScrollView).isShown }
        assertTrue(search.getString(R.string.GENERIC_SEARCH_NOTHING_FOUND) in AppHost.visibleText(search))
        // With the server closed, the next search fails and shows the no-connection toast.
        server.close()
        search.field().setQuery("an", true)
        expect(search.getString(R.string.ERROR_NO_CONNECTION)) { ShadowToast.getTextOfLatestToast() }
    }

    @Test
    fun `groups are searched from a search intent`() {
        shadowOf(main).clickMenuItem(R.id.groupsScreen)
        AppHost.idle()
        shadowOf(main).clickMenuItem(R.id.action_search)
        // Built from the intent the menu click started so that newIntent can later deliver a
        // system search intent to the same screen.
        val screen = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(AppHost.app()).nextStartedActivity).setup()
        screen.get().field()
        // The query comes in as an ACTION_SEARCH intent carrying SearchManager.QUERY, the way a
        // system search arrives.
        screen.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bak"))
        settle()
        expect(listOf("Bakery", "Early bakers", "North bakery")) { screen.get().requireViewById<RecyclerView>(R.id.groupsList).texts(R.id.textMainText) }
    }

    @Test
    fun `a folder's files are searched below it too`() {
        shadowOf(group("g-bakery").also { AppHost.idle() }).clickMenuItem(R.id.action_group_files)
        shadowOf(next<FilesActivity>()).clickMenuItem(R.id.action_search)
        val search = next<SearchActivity>()
        // The match lies in a subfolder, not directly in the group's root.
        search.field().setQuery("week 21", true)
        settle()
        expect(listOf("Week 21 schedule.pdf")) { search.requireViewById<RecyclerView>(R.id.recyclerView).texts(R.id.fileNameTextView) }
    }

    @Test
    fun `my groups are searched by name`() {
        val search = AppHost.start<SearchActivity>(SearchActivity.getMyBasicGroupsSearchIntent(AppHost.app(), "n-north"))
        // A function, so each try in expect reads the rows afresh.
        val list = { search.requireViewById<RecyclerView>(R.id.groupNotificationSettingsList).texts(R.id.groupNotificationName) }
        expect(listOf("Bakery", "Fresh produce"), list)
        search.field().setQuery("fre", true)
        settle()
        expect(listOf("Fresh produce"), list)
    }

    @Test
    fun `the groups screen has my groups and all groups, the organisation my business units and departments`() {
        shadowOf(main).clickMenuItem(R.id.groupsScreen)
        expect(listOf("My groups", "All groups"), ::tabs)
        expect(listOf("Bakery", "Fresh produce")) { shownGroups().texts(R.id.textMainText) }
        main.requireViewById<TabLayout>(R.id.groups_tab_layout).getTabAt(1)!!.select()
        expect(listOf("Bakery", "Early bakers", "Fresh produce", "Tills")) { shownGroups().texts(R.id.textMainText) }
        shadowOf(main).clickMenuItem(R.id.action_organization)
        expect(listOf("My Region", "My Department"), ::tabs)
        expect(listOf("Region North")) { shownGroups().texts(R.id.textMainText) }
        shownGroups().clickRow(0)
        assertEquals(OrganizationActivity::class.java.name, shadowOf(AppHost.app()).nextStartedActivity.component!!.className)
    }

    @Test
    fun `group notification settings switch one group and all groups on the server`() {
        shadowOf(main).clickMenuItem(R.id.action_settings_notifications)
        val host = next<NotificationSettingsActivity>()
        val overview = host.requireViewById<RecyclerView>(R.id.notificationSettingsList)
        waitUntil { overview.adapter!!.itemCount > 0 }
        // The group notifications row is the overview's last row.
        val last = overview.adapter!!.itemCount - 1
        overview.scrollToPosition(last) // the groups' row is below the screen's edge
        waitUntil { overview.findViewHolderForAdapterPosition(last) != null }
        overview.clickRow(last)
        assertEquals("Notifications of your groups", host.supportActionBar!!.title)
        val rows = host.requireViewById<RecyclerView>(R.id.groupNotificationSettingsList)
        expect(listOf("All my groups", "Bakery", "Fresh produce")) { rows.texts(R.id.groupNotificationName) }
        val switch = { row: Int -> rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<SwitchCompat>(R.id.groupNotificationSwitch) }
        // A live reference to the server's switches, keyed network/user/group, so the waits see
        // each save.
        val switches = StubPeopleRoutes.people(server).getAsJsonObject("notifications")
        // Row 2 is the fresh produce group; turning it off also unchecks the all-groups row, since
        // not every group is on.
        switch(2).performClick()
        waitUntil { !switches["n-north/u-anna/g-fresh"].asBoolean }
        expect(false) { switch(0).isChecked }
        // The all-groups switch turns every group back on at the server.
        switch(0).performClick()
        waitUntil { switches["n-north/u-anna/g-fresh"].asBoolean && switches["n-north/u-anna/g-bakery"].asBoolean }
        assertTrue(switches["n-north/u-anna/g-fresh"].asBoolean && switches["n-north/u-anna/g-bakery"].asBoolean)
        expect(true) { switch(0).isChecked && switch(2).isChecked }
        // a save that fails puts the flipped switch back
        server.close()
        // Row 1 is the bakery group; its save fails with the server closed, so an error toast
        // shows and its switch stays on.
        switch(1).performClick()
        AppHost.idle()
        assertEquals(host.getString(R.string.GENERAL_ERROR_DESCRIPTION), ShadowToast.getTextOfLatestToast())
        expect(true) { switch(1).isChecked }
    }
}
