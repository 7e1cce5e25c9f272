/*
 * Hosts a search screen whose list fragment is chosen from a SearchType passed in the launching
 * intent, with companion builders that create those intents. A toolbar SearchView feeds text into
 * SearchViewModel: typed changes go through a debouncer and submitted queries go straight in. The
 * view model publishes the resulting state, and the hosted fragment is where that state is shown.
 * The search type is read in onCreate and reused in onCreateOptionsMenu to choose the default
 * hint.
 */
package com.vallelix.feature.search

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import com.vallelix.feature.file.list.FilesListFragment
import com.vallelix.feature.people.peoplelist.PeopleListFragment
import com.vallelix.feature.settings.notification.group.GroupNotificationSettingsFragment
import com.vallelix.feature.user.list.UserListFragment
import com.vallelix.ui.fragments.GroupsListFragment
import com.vallelix.ui.view.Debouncer
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.hideSoftKeyboard
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivitySearchBinding

/**
 * Intent extra keys written by the companion builders and read back in onCreate and
 * onCreateOptionsMenu; both sides must use the same constants.
 */
private const val NETWORK_EID = "NETWORK_EID"
private const val GROUP_EID = "GROUP_EID"
private const val SEARCH_TYPE = "SEARCH_TYPE"
private const val PARENT_FOLDER_EID = "PARENT_FOLDER_EID"
private const val SEARCH_HINT = "SEARCH_HINT"

@Suppress("TooManyFunctions")
class SearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySearchBinding
    private lateinit var searchViewModel: SearchViewModel
    private lateinit var searchView: SearchView

    /**
     * Set in onCreate before the menu is built, so onCreateOptionsMenu can read it.
     */
    private lateinit var searchType: SearchType

    /**
     * Delays typed text before searching; only the value reaching onActivated is passed to the
     * view model.
     */
    private val searchDebounce = object : Debouncer<String>() {
        override fun onActivated(value: String) {
            searchViewModel.search(value)
        }
    }

    /**
     * Travels as a serializable intent extra; each value picks both the hosted fragment and the
     * default hint text.
     */
    enum class SearchType {
        USERS, GROUPS, FILES, MY_GROUPS, MY_BUSINESS_UNITS, MY_DEPARTMENTS, PEOPLE_SEARCH
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidInjection.inject(this)

        binding = ActivitySearchBinding.inflate(layoutInflater).also {
            setContentView(it.root)
            setSupportActionBar(it.toolbar)
            supportActionBar?.run {
                setDisplayHomeAsUpEnabled(true)
            }
        }

        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)

        searchViewModel = ViewModelProvider(this, viewModelFactory).get(SearchViewModel::class.java)

        // Without a network id the activity finishes at once and skips all later setup; a missing
        // or unreadable search type falls back to USERS.
        val networkEid = intent?.getStringExtra(NETWORK_EID) ?: return finish()
        val groupEid = intent?.getStringExtra(GROUP_EID)
        searchType = intent?.getSerializableExtra(SEARCH_TYPE) as SearchType?
            ?: SearchType.USERS

        // On recreation the fragment manager restores the earlier fragment, so one is only added
        // on first creation to avoid stacking a duplicate.
        if (savedInstanceState == null) {
            val fragment = when (searchType) {
                SearchType.USERS -> UserListFragment.getNetworkUsersInstance(networkEid)
                // People search is scoped by the optional group id, not the network id.
                SearchType.PEOPLE_SEARCH -> PeopleListFragment.newInstance(groupEid)
                SearchType.GROUPS -> GroupsListFragment.ofSearch(networkEid)
                // Requires PARENT_FOLDER_EID; the non-null assertion throws if it is absent, which
                // getFilesSearchIntent prevents by always setting it.
                SearchType.FILES -> FilesListFragment.newInstance(
                    parentFolderEid = intent.getStringExtra(PARENT_FOLDER_EID)!!,
                    hasSearch = true
                )
                SearchType.MY_GROUPS -> GroupNotificationSettingsFragment.ofSearchMyBasicGroups(networkEid)
                SearchType.MY_BUSINESS_UNITS -> GroupNotificationSettingsFragment.ofSearchMyBusinessUnits(networkEid)
                SearchType.MY_DEPARTMENTS -> GroupNotificationSettingsFragment.ofSearchMyDepartments(networkEid)
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.searchListFrameLayout, fragment)
                .commit()
        }

        // Copies the query from an ACTION_SEARCH launch intent into the search view.
        handleIntent(intent)

        // Registers the debouncer as a lifecycle observer so it receives this activity's lifecycle
        // events.
        lifecycle.addObserver(searchDebounce)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_user_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        // Get the SearchView and set the searchable configuration
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        // Assumes current activity is the searchable activity
        searchView = menu.findItem(R.id.search).actionView as SearchView
        searchView.run {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            // Removes the default width cap so the field can span the toolbar.
            maxWidth = Int.MAX_VALUE

            // Expands the action view and clears iconified so the field opens ready for typing
            // instead of as an icon.
            onActionViewExpanded()
            setIconifiedByDefault(true)
            // Do not iconify the widget; expand it by default
            isIconified = false

            // An explicit hint extra wins; otherwise the type decides, e.g. FILES with no hint
            // uses MENU_ITEM_FILES, which is then formatted into SEARCH_IN_HINT.
            var searchHint = intent.extras?.getString(SEARCH_HINT)
            if (searchHint == null) {
                searchHint = when (searchType) {
                    SearchType.USERS, SearchType.PEOPLE_SEARCH -> getString(R.string.MENU_ITEM_PERSONS)
                    SearchType.GROUPS -> getString(R.string.MENU_ITEM_GROUPS)
                    SearchType.FILES -> getString(R.string.MENU_ITEM_FILES)
                    SearchType.MY_GROUPS -> getString(R.string.MENU_ITEM_GROUPS)
                    SearchType.MY_BUSINESS_UNITS -> getString(R.string.NOTIFICATION_TITLE_business_unit)
                    SearchType.MY_DEPARTMENTS -> getString(R.string.NOTIFICATION_TITLE_department)
                }
            }
            queryHint = getString(R.string.SEARCH_IN_HINT, searchHint)

            val searchEditFrame = searchView.findViewById<LinearLayout>(R.id.search_edit_frame)
            val layoutParams = searchEditFrame.layoutParams as LinearLayout.LayoutParams
            // Drops the edit frame's left margin so the text starts flush with the toolbar
            // content.
            layoutParams.leftMargin = 0

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submitting bypasses the debouncer and searches immediately.
                    searchViewModel.search(query)
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Each keystroke restarts the debounce, so only the settled text reaches the
                    // view model.
                    searchDebounce.debounce(newText.toString())
                    return true
                }
            })
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Hides the keyboard before closing so it does not stay visible over the previous
                // screen; returning true marks the Up press as handled.
                hideSoftKeyboard()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Handles a search intent delivered to this existing instance the same way as the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            // Passing false only fills in the text; the query listener's submit callback is not
            // triggered.
            searchView.setQuery(query, false)
        }
    }

    override fun onBackPressed() {
        // Hides the keyboard before the default back handling runs.
        hideSoftKeyboard()
        super.onBackPressed()
    }

    companion object {

        /**
         * Each builder sets the network id and search type, plus extras specific to that type; run
         * returns the intent itself.
         */
        @JvmStatic
        fun getUserSearchIntent(context: Context, networkEid: String) =
            Intent(context, SearchActivity::class.java).run {
                putExtra(NETWORK_EID, networkEid)
                putExtra(SEARCH_TYPE, SearchType.USERS)
                this
            }

        @JvmStatic
        fun getPeopleSearchIntent(context: Context, networkEid: String, groupEid: String?) =
            Intent(context, SearchActivity::class.java).run {
                putExtra(NETWORK_EID, networkEid)
                putExtra(SEARCH_TYPE, SearchType.PEOPLE_SEARCH)
                // A null group id is stored as-is, and PeopleListFragment receives null.
                putExtra(GROUP_EID, groupEid)
                this
            }

        @JvmStatic
        fun getGroupsSearchIntent(context: Context, networkEid: String) =
            Intent(context, SearchActivity::class.java).run {
                putExtra(NETWORK_EID, networkEid)
                putExtra(SEARCH_TYPE, SearchType.GROUPS)
                this
            }

        @JvmStatic
        fun getFilesSearchIntent(
            context: Context,
            networkEid: String,
            parentFolderEid: String,
            searchHint: String? = null
        ) =
            Intent(context, SearchActivity::class.java).run {
                putExtra(NETWORK_EID, networkEid)
                putExtra(SEARCH_TYPE, SearchType.FILES)
                putExtra(PARENT_FOLDER_EID, parentFolderEid)
                // A null hint reads back as null, so onCreateOptionsMenu falls back to the
                // type-based hint.
                putExtra(SEARCH_HINT, searchHint)
                this
            }

        @JvmStatic
        fun getMyBasicGroupsSearchIntent(context: Context, networkEid: String) =
            Intent(context, SearchActivity::class.java).run {
                putExtra(NETWORK_EID, networkEid)
                putExtra(SEARCH_TYPE, SearchType.MY_GROUPS)
                this
            }

        @JvmStatic
        fun getMyBusinessUnitsSearchIntent(context: Context, networkEid: String) =
            Intent(context, SearchActivity::class.java).run {
                putExtra(NETWORK_EID, networkEid)
                putExtra(SEARCH_TYPE, SearchType.MY_BUSINESS_UNITS)
                this
            }

        @JvmStatic
        fun getMyDepartmentsSearchIntent(context: Context, networkEid: String) =
            Intent(context, SearchActivity::class.java).run {
                putExtra(NETWORK_EID, networkEid)
                putExtra(SEARCH_TYPE, SearchType.MY_DEPARTMENTS)
                this
            }
    }
}
