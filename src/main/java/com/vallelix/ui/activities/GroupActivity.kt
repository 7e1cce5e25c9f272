/*
 * Shows a group in the tabbed profile layout, with an about tab and the group's timeline.
 * GroupActivityViewModel loads the group's details. Each state that carries them sets the
 * collapsing toolbar's title, stores the name and root folder, and rebuilds the options menu. The
 * menu offers the group's files only once a root folder is known. An error in a state is consumed
 * and passed to handleError.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.vallelix.feature.file.list.FilesActivity
import com.vallelix.feature.groups.GroupAboutFragment
import com.vallelix.ui.fragments.TimelineFragment
import javax.inject.Inject
import nl.vallelix.spar.R

/** A group's screen: its name over the about tab; the menu opens the group's files when it has them. */
class GroupActivity : ProfileWithTabsActivity() {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private lateinit var viewModel: GroupActivityViewModel
    /**
     * Read from the intent on each access; getStartIntent always puts it, and a missing extra
     * throws.
     */
    private val groupEid: String get() = intent.getStringExtra(GROUP_EID)!!
    /**
     * Null until details load, or when the group has none; the files menu item depends on it.
     */
    private var rootFolderEid: String? = null
    private var groupName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this activity, so it and its loaded state outlive a
        // configuration change.
        viewModel = ViewModelProvider(this, viewModelsFactory)[GroupActivityViewModel::class.java]
        setContentView(R.layout.activity_profile_with_tabs)
        initOnCreate()
        viewModel.observeUiState(this) { state ->
            state.groupAboutUiModel?.let {
                groupName = state.name
                collapsingToolbarLayout.title = state.name
                rootFolderEid = state.rootFolderEid
                invalidateOptionsMenu()
            }
            state.error.consume(state) { handleError(it) }
        }
        // After recreation the retained view model has already loaded this group, so the call
        // returns at once and the LiveData observer gets the last state again.
        loadProfile()
    }

    override fun setupViewPager(viewPager: ViewPager) {
        // Only the visible tab is resumed; the other stays at most started.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 2
            override fun getItem(position: Int): Fragment =
                if (position == 0) GroupAboutFragment.newInstance(networkEid, groupEid) else TimelineFragment.getGroupTimelineInstance(groupEid)
            override fun getPageTitle(position: Int): CharSequence = getString(if (position == 0) R.string.GROUP_ABOUT_TAB else R.string.MENU_ITEM_TIMELINE)
        }
    }

    override fun loadProfile() = viewModel.loadGroupDetails(networkEid, groupEid)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Added only once rootFolderEid is set; the invalidateOptionsMenu call after each loaded
        // state rebuilds the menu.
        if (rootFolderEid != null) menu.add(Menu.NONE, R.id.action_group_files, Menu.NONE, R.string.MENU_ITEM_GROUP_FILES)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val folder = rootFolderEid
        // Other items, and a files item picked while no folder is known, go to the superclass.
        if (item.itemId != R.id.action_group_files || folder == null) return super.onOptionsItemSelected(item)
        startActivity(FilesActivity.getIntent(this, folder, groupName))
        return true
    }

    companion object {
        private const val GROUP_EID = "GROUP_EID"

        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, groupEid: String): Intent =
            Intent(context, GroupActivity::class.java)
                .putExtra("NETWORK_EID", networkEid)
                .putExtra(GROUP_EID, groupEid)
    }
}
