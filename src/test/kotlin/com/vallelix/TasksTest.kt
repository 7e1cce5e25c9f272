/*
 * Exercises the tasks home under Robolectric against the stub task server. It covers the two tabs
 * for my tasks and for tasks given to others, paging and refresh, status changes, the options
 * sheet, and the filter and sort chips. Lists reload in the background, so most checks first loop
 * through waitFor, which idles the main thread until a condition holds or 100 rounds pass, and
 * then assert the same condition so that a timeout still fails. Helpers reach each tab's
 * TasksListFragment through the nav host's primary fragment and read titles from the adapter's
 * items rather than from views, so rows off screen count too. Server state is read from the
 * n-north array of the stub's task JSON.
 */
package com.vallelix

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.feature.tasks.data.TaskUiModel.TaskItemUiModel
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.feature.options.message.MessageOptionsFragment
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.feature.tasks.compose.ComposeTaskActivity
import com.vallelix.feature.tasks.detail.TaskDetailActivity
import com.vallelix.feature.tasks.tags.SelectTagsActivity
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.widget.RadioButton
import com.vallelix.feature.tasks.home.TasksFragment
import com.vallelix.feature.tasks.list.TasksListFragment
import com.vallelix.host.AppHost
import com.vallelix.host.StubTaskRoutes
import com.vallelix.ui.activities.MainActivity
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TasksTest : AppTestBase() {

    /** Anna opens North Store and the tasks home from the bottom navigation. */
    private fun openTasks(): MainActivity {
        val main = openNorthStore()
        // Selecting the bottom navigation item opens the tasks home; titlesOnce then waits for the
        // first tab to list any task.
        main.requireViewById<BottomNavigationView>(R.id.main_bottom_navigation).selectedItemId = R.id.tasksScreen
        main.titlesOnce { it.isNotEmpty() }
        return main
    }

    /** Runs the main thread until [done] holds (a screen not there yet counts as not done): lists reload in the background. */
    private fun waitFor(done: () -> Boolean) {
        // Each of the 100 rounds tests [done] before idling, so a condition that already holds
        // returns at once. An exception, such as from a fragment that is not attached yet, counts
        // as false. After the last round it returns without failing, so callers assert afterwards.
        repeat(100) { if (runCatching(done).getOrDefault(false)) return; AppHost.idle() }
    }

    /** The titles of a tab once [ready] holds for them, as a list that reloads after an action shows them. */
    private fun MainActivity.titlesOnce(tab: Int = 0, ready: (List<String>) -> Boolean): List<String> {
        // Reads the titles a second time for the return value, because waitFor gives back nothing.
        waitFor { ready(titles(tab)) }
        return titles(tab)
    }

    /**
     * The tasks home is the nav host's primary navigation fragment; the cast fails if another
     * screen is current.
     */
    private fun MainActivity.tasksHome() = supportFragmentManager.findFragmentById(R.id.main_nav_host)!!
        .childFragmentManager.primaryNavigationFragment as TasksFragment

    /** The list of one tab: 0 my tasks, 1 others. */
    private fun MainActivity.list(tab: Int): TasksListFragment =
        tasksHome().childFragmentManager.findFragmentById(if (tab == 0) R.id.myTasksContainer else R.id.otherTasksContainer) as TasksListFragment

    /**
     * Both tab lists use the same recycler id, so it is looked up inside each fragment's own view.
     */
    private fun Fragment.recycler() = requireView().requireViewById<RecyclerView>(R.id.tasksRecyclerView)

    /**
     * Only TaskItemUiModel items count and other item kinds are skipped, so the result can be
     * compared with the task totals.
     */
    private fun MainActivity.titles(tab: Int = 0) =
        (list(tab).recycler().adapter as DelegatableAdapter).items.filterIsInstance<TaskItemUiModel>().map { it.title }

    /**
     * Waits until the row for [title] in tab [tab] has a bound view holder, scrolling the recycler
     * to it first. While the title is not listed, indexOfFirst gives -1, no holder is found, and
     * the round counts as not done.
     */
    private fun MainActivity.row(title: String, tab: Int = 0): View {
        var row: View? = null
        waitFor {
            val recycler = list(tab).recycler()
            val position = (recycler.adapter as DelegatableAdapter).items.indexOfFirst { (it as? TaskItemUiModel)?.title == title }
            recycler.scrollToPosition(position)
            row = recycler.findViewHolderForAdapterPosition(position)?.itemView
            row != null
        }
        // Throws if the row never appeared within waitFor's rounds.
        return row!!
    }

    /**
     * Returns the stub server's task with [eid] in the n-north array, or null once it has been
     * removed.
     */
    private fun task(eid: String): JsonObject? = StubTaskRoutes.tasks(server).getAsJsonObject("networks").getAsJsonArray("n-north")
        .map { it.asJsonObject }.firstOrNull { it["eid"].asString == eid }

    @Test
    fun `the tasks home shows my tasks and the ones I gave others, with their counts`() {
        val main = openTasks()
        val tabs = main.requireViewById<TabLayout>(R.id.tasksTabLayout)
        // The tab labels carry the totals: 23 tasks in my tasks and 3 in others.
        waitFor { tabs.getTabAt(0)!!.text == "My tasks (23)" && tabs.getTabAt(1)!!.text == "Others (3)" }
        assertEquals("My tasks (23)" to "Others (3)", tabs.getTabAt(0)!!.text to tabs.getTabAt(1)!!.text)
        // The first page lists 20 of the 23, which the paging test relies on.
        assertEquals(20, main.titlesOnce { it.size == 20 }.size)
        assertEquals("Count the shelves", main.titles().first())
        // Sorted because the order of the others tab is not checked.
        assertEquals(listOf("Check the freezers", "Mop the entrance", "Prepare the delivery bay"), main.titlesOnce(1) { it.size == 3 }.sorted())
    }

    @Test
    fun `the end of the list loads the next page, pulling down reads it again`() {
        val main = openTasks()
        // Binding the last of the 20 rows reaches the end of the list and loads the other 3.
        main.row(main.titlesOnce { it.size == 20 }.last())
        assertEquals(23, main.titlesOnce { it.size == 23 }.size)
        // Renames the task only on the server, so the new title can only show if the pull to
        // refresh reads it again.
        task("t-my-01")!!.addProperty("title", "Count every shelf")
        pull(main.list(0).requireView().requireViewById(R.id.pullToRefreshLayout))
        assertEquals("Count every shelf", main.titlesOnce { it.firstOrNull() == "Count every shelf" }.first())
    }

    @Test
    fun `a task is marked done and not done`() {
        val main = openTasks()
        // A lambda, so each use finds the row again after the list rebuilds its views.
        val box = { main.row("Count the shelves").requireViewById<CheckBox>(R.id.completedCheckBox) }
        box().performClick()
        // Waits for both the server and the box, because the list reloads after the save.
        waitFor { task("t-my-01")!!["completed"].asBoolean && box().isChecked }
        assertTrue(task("t-my-01")!!["completed"].asBoolean)
        box().performClick()
        waitFor { !task("t-my-01")!!["completed"].asBoolean }
        assertFalse(task("t-my-01")!!["completed"].asBoolean)
    }

    @Test
    fun `a task marked done lowers the tab's count`() {
        val main = openTasks()
        val tabs = main.requireViewById<TabLayout>(R.id.tasksTabLayout)
        waitFor { tabs.getTabAt(0)!!.text == "My tasks (23)" }
        main.row("Count the shelves").requireViewById<CheckBox>(R.id.completedCheckBox).performClick()
        // One task marked done takes the count from 23 to 22.
        waitFor { tabs.getTabAt(0)!!.text == "My tasks (22)" }
        assertEquals("My tasks (22)", tabs.getTabAt(0)!!.text)
    }

    @Test
    fun `a status change the server refuses puts the box back`() {
        val main = openTasks()
        // Removing the task from the server makes the status save fail, so the box goes back to
        // unchecked.
        StubTaskRoutes.tasks(server).getAsJsonObject("networks").getAsJsonArray("n-north").remove(task("t-my-02"))
        val box = { main.row("Order coffee beans").requireViewById<CheckBox>(R.id.completedCheckBox) }
        box().performClick()
        waitFor { !box().isChecked }
        assertFalse(box().isChecked)
    }

    @Test
    fun `a tap opens the task's detail`() {
        val main = openTasks()
        main.row("Count the shelves").requireViewById<View>(R.id.taskContainerLayout).performClick()
        val detail = next<TaskDetailActivity>()
        val fields = listOf("Count the shelves", "Both sides of aisles 1 to 4.", "Created by Bram Jansen", "Open")
        waitFor { AppHost.visibleText(detail).containsAll(fields) }
        assertTrue(AppHost.visibleText(detail).containsAll(fields))
    }

    /** Picks [label] in the options sheet of the task [title]. */
    private fun MainActivity.option(title: String, label: Int, tab: Int = 0) {
        // Opens the options sheet from the row's more icon, then finds the option whose text
        // equals getString([label]) in the sheet under MessageOptionsFragment.TAG. The lookup is a
        // lambda so it can be retried until the sheet is shown.
        row(title, tab).requireViewById<View>(R.id.taskMoreIcon).performClick()
        val options = { list(tab).childFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG)!!.requireView()
            .requireViewById<android.view.ViewGroup>(R.id.optionsContainer).children.first { (it as TextView).text == getString(label) } }
        waitFor { options().isShown }
        options().performClick()
    }

    private fun confirm() {
        // Waits for the latest dialog to show, then presses its positive button.
        waitFor { (ShadowDialog.getLatestDialog() as AlertDialog).isShowing }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
    }

    private fun MainActivity.back() {
        onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
    }

    private fun MainActivity.chip(id: Int, tab: Int = 0) {
        // Waits for the chip [id] in the list of tab [tab] to be shown before clicking it.
        waitFor { list(tab).requireView().requireViewById<View>(id).isShown }
        list(tab).requireView().requireViewById<View>(id).performClick()
        AppHost.idle()
    }

    /** The picker the app started for a result. */
    private fun MainActivity.startedForResult(): org.robolectric.shadows.ShadowActivity.IntentForResult {
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // nextStartedActivityForResult removes the intent it returns, so it is read once per round
        // and kept in [started].
        waitFor { started = shadowOf(this).nextStartedActivityForResult; started != null }
        return started!!
    }

    /**
     * The nav host's current fragment, whose nav controller tells which destination is shown.
     */
    private fun MainActivity.current() = supportFragmentManager.findFragmentById(R.id.main_nav_host)!!.childFragmentManager.primaryNavigationFragment!!

    @Test
    fun `an edit, once confirmed, is saved through the task composer`() {
        val main = openTasks()
        // Edit first asks for confirmation, and only then starts the composer.
        main.option("Order coffee beans", R.string.OPTION_EDIT)
        confirm()
        val composer = next<ComposeTaskActivity>()
        // the task is read before its title is replaced
        waitFor { composer.requireViewById<TextView>(R.id.taskTitleEditText).text.toString() == "Order coffee beans" }
        composer.type(R.id.taskTitleEditText, "Order tea")
        // Done saves and finishes the composer, after which the server holds the new title for
        // t-my-02.
        shadowOf(composer).clickMenuItem(R.id.actionDone)
        waitFor { composer.isFinishing }
        assertEquals("Order tea", task("t-my-02")!!["title"].asString)
        assertTrue(composer.isFinishing)
        assertTrue("Order tea" in main.titlesOnce { "Order tea" in it })
    }

    @Test
    fun `a removal, once confirmed, deletes the task`() {
        val main = openTasks()
        // Switches to the others tab, where the task to delete is listed.
        main.requireViewById<TabLayout>(R.id.tasksTabLayout).getTabAt(1)!!.select()
        AppHost.idle()
        main.option("Mop the entrance", R.string.OPTION_DELETE, tab = 1)
        confirm()
        // The confirmed removal deletes t-other-2 from the server's array.
        waitFor { task("t-other-2") == null }
        assertEquals(null, task("t-other-2"))
        // titlesOnce waits until the title is gone, so assertFalse checks the reloaded list.
        assertFalse("Mop the entrance" in main.titlesOnce(1) { "Mop the entrance" !in it })
    }

    @Test
    fun `the status chip's picker sends its choice back and the server lists what it asks for`() {
        val main = openTasks()
        main.chip(R.id.statusChip)
        // The status chip moves the nav controller to the status filter screen instead of starting
        // an activity.
        waitFor { main.current().findNavController().currentDestination!!.id == R.id.taskStatusFilterScreen }
        assertEquals(R.id.taskStatusFilterScreen, main.current().findNavController().currentDestination!!.id)
        main.requireViewById<RadioButton>(R.id.completedRadioButton).performClick()
        // Going back applies the choice; the list then shows only the two completed tasks.
        main.back()
        val done = listOf("Hang the holiday posters", "Return the pallets")
        assertEquals(done, main.titlesOnce { it.sorted() == done }.sorted())
        assertEquals(main.getString(R.string.TASK_FILTER_STATUS_COMPLETED), main.list(0).requireView().requireViewById<TextView>(R.id.statusChip).text)
    }

    @Test
    fun `the sort chip's picker sorts the list by name`() {
        val main = openTasks()
        main.chip(R.id.sortAndOrderChip)
        waitFor { main.requireViewById<RadioButton>(R.id.radioSortByTaskName).isShown }
        main.requireViewById<RadioButton>(R.id.radioSortByTaskName).performClick()
        // By name, descending, "Wipe the checkouts" comes before "Water the plants".
        main.requireViewById<RadioButton>(R.id.radioSortDescending).performClick()
        main.back()
        val sorted = listOf("Wipe the checkouts", "Water the plants")
        assertEquals(sorted, main.titlesOnce { it.take(2) == sorted }.take(2))
    }

    @Test
    fun `the tags picker narrows the list to a tag`() {
        val main = openTasks()
        main.chip(R.id.tagsChip)
        // The tags chip starts SelectTagsActivity for a result; the test starts it from the
        // recorded intent.
        val intent = main.startedForResult()
        assertEquals(SelectTagsActivity::class.java.name, intent.intent.component!!.className)
        val picker = AppHost.start<SelectTagsActivity>(intent.intent)
        // The picker's list is the first child of its content view.
        val tags = picker.requireViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.widget.ListView
        waitFor { tags.count == 3 }
        tags.setItemChecked((0 until tags.count).first { tags.getItemAtPosition(it) == "Safety" }, true)
        shadowOf(picker).clickMenuItem(R.id.actionDone)
        // Hands the picker's own result code and intent back to main.
        shadowOf(main).receiveResult(intent.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val safety = listOf("Check fire exits", "Check the cold store", "Fix the trolley bay")
        assertEquals(safety, main.titlesOnce { it.sorted() == safety }.sorted())
        // The chip then shows the chosen tag's name.
        waitFor { main.list(0).requireView().requireViewById<TextView>(R.id.tagsChip).text == "Safety" }
        assertEquals("Safety", main.list(0).requireView().requireViewById<TextView>(R.id.tagsChip).text)
    }

    @Test
    fun `an author filter that leaves no task shows the empty view`() {
        val main = openTasks()
        main.chip(R.id.authorChip)
        // The author picker is skipped: its result is handed back directly with only u-eva chosen,
        // and no task in the list matches.
        shadowOf(main).receiveResult(main.startedForResult().intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("SELECTED_USERS_EIDS", arrayListOf("u-eva")))
        assertEquals(emptyList<String>(), main.titlesOnce { it.isEmpty() })
        waitFor { main.list(0).requireView().requireViewById<View>(R.id.emptyViewLayout).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, main.list(0).requireView().requireViewById<View>(R.id.emptyViewLayout).visibility)
    }

    @Test
    fun `the all-filters screen saves the sort and filters for the list`() {
        val main = openTasks()
        main.chip(R.id.allFiltersChip)
        waitFor { main.current().findNavController().currentDestination!!.id == R.id.taskSortAndFilterScreen }
        assertEquals(R.id.taskSortAndFilterScreen, main.current().findNavController().currentDestination!!.id)
        main.requireViewById<RadioButton>(R.id.radioSortByTaskName).performClick()
        AppHost.idle()
        // Done returns to the tasks screen with sorting by name applied; ascending, "Brief the new
        // staff" comes before "Call the baker".
        shadowOf(main).clickMenuItem(R.id.actionDone)
        waitFor { main.current().findNavController().currentDestination!!.id == R.id.tasksScreen }
        assertEquals(R.id.tasksScreen, main.current().findNavController().currentDestination!!.id)
        val byName = listOf("Brief the new staff", "Call the baker")
        assertEquals(byName, main.titlesOnce { it.take(2) == byName }.take(2))
        // stored: the screen opens again with the saved sort
        main.chip(R.id.allFiltersChip)
        waitFor { main.requireViewById<RadioButton>(R.id.radioSortByTaskName).isChecked }
        assertTrue(main.requireViewById<RadioButton>(R.id.radioSortByTaskName).isChecked)
    }

    @Test
    fun `the due-date chip's range picker narrows the list to the tasks due next week`() {
        val main = openTasks()
        main.chip(R.id.dueDateChip)
        // The due-date chip opens its filter screen inside the nav graph.
        waitFor { main.current().findNavController().currentDestination!!.id == R.id.taskDueDateFilterScreenNew }
        assertEquals(R.id.taskDueDateFilterScreenNew, main.current().findNavController().currentDestination!!.id)
        main.requireViewById<RadioButton>(R.id.nextWeekRadioButton).performClick()
        main.back()
        // The expected titles come from the server data at run time: tasks assigned to u-anna, not
        // completed, with a due date strictly after now and strictly before now plus 7 days.
        val now = java.time.Instant.now()
        val expected = StubTaskRoutes.tasks(server).getAsJsonObject("networks").getAsJsonArray("n-north").map { it.asJsonObject }
            .filter { "u-anna" in it["assigneeEids"].asJsonArray.map { e -> e.asString } && !it["completed"].asBoolean && it.has("dueDate") }
            .filter { java.time.Instant.parse(it["dueDate"].asString).let { due -> due > now && due < now.plus(java.time.Duration.ofDays(7)) } }
            .map { it["title"].asString }
        assertEquals(expected.sorted(), main.titlesOnce { it.sorted() == expected.sorted() }.sorted())
        // The chip's text then reads "Due Next week".
        waitFor { main.list(0).requireView().requireViewById<TextView>(R.id.dueDateChip).text == "Due Next week" }
        assertEquals("Due Next week", main.list(0).requireView().requireViewById<TextView>(R.id.dueDateChip).text)
    }

    @Test
    fun `the assignee chip's group picker narrows the tasks I gave others to a group`() {
        val main = openTasks()
        main.requireViewById<TabLayout>(R.id.tasksTabLayout).getTabAt(1)!!.select()
        main.chip(R.id.assigneeChip, tab = 1)
        val intent = main.startedForResult()
        // the picker hands back a unit of the organisation as one: Region North, opened to its departments, then itself
        val picker = AppHost.start<GroupSelectionActivity>(intent.intent)
        val groups = { picker.requireViewById<RecyclerView>(R.id.groupsRecyclerView) }
        // The first level lists 6 groups. Position 4 opens Region North, whose level lists 3, and
        // position 0 there picks the unit itself.
        waitFor { groups().adapter!!.itemCount == 6 }
        groups().findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        waitFor { groups().adapter!!.itemCount == 3 }
        groups().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The picked unit is read back from the picker's result as a SelectedRecipientExtra.Group.
        val unit = shadowOf(picker).resultIntent.getParcelableExtra<GroupSelectionActivity.SelectedRecipientExtra>(GroupSelectionActivity.EXTRA_SELECTED)
        assertEquals(GroupSelectionActivity.SelectedRecipientExtra.Group("g-region-north", GroupType.BUSINESS_UNIT, "Region North"), unit)
        // The list is then filtered with another group handed back directly, Fresh produce, which
        // leaves one task.
        val group = GroupSelectionActivity.SelectedRecipientExtra.Group("g-fresh", GroupType.BASIC, "Fresh produce")
        shadowOf(main).receiveResult(intent.intent, Activity.RESULT_OK, Intent().putExtra(GroupSelectionActivity.EXTRA_SELECTED, group))
        assertEquals(listOf("Check the freezers"), main.titlesOnce(1) { it == listOf("Check the freezers") })
    }
}
