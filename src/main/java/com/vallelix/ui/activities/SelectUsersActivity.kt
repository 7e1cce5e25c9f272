/*
 * Hosts a screen for picking users of one network: a search field, a vertical list of all matching
 * users and a horizontal strip of the users picked so far. Launch settings come from intent extras
 * written by either newIntent. The activity forwards taps, searches and scrolling to
 * SelectUsersViewModel and redraws both lists from each SelectUsersState it observes. The view
 * model must be created and init called in onCreate before any search, scroll or tap reaches it.
 * When the user confirms, collectResultAndFinish checks the minimum count and returns the chosen
 * eids under "SELECTED_USERS_EIDS".
 */
package com.vallelix.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.controller.adapter.delegates.UserAdapterDelegate
import com.vallelix.controller.web_app.VallelixAppApiBridge
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.emptyToNull
import com.vallelix.extensions.setVisible
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.models.UserUiModel
import com.vallelix.ui.view.Debouncer
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.extra
import com.vallelix.util.hideSoftKeyboard
import com.vallelix.util.unsafeLazy
import com.vallelix.viewmodel.selectusers.SelectUsersState
import com.vallelix.viewmodel.selectusers.SelectUsersViewModel
import com.vallelix.viewmodel.selectusers.TaskAuthorsInfo
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivitySelectUsersBinding
import nl.vallelix.vallelix.databinding.ViewMergedHorizontalProgressBarBinding
import org.json.JSONObject

class SelectUsersActivity : AppCompatActivity(), Observer<SelectUsersState> {

    private var searchView: SearchView? = null
    /**
     * Mirrors state.hasParticipant so onPrepareOptionsMenu can enable the done item and pick its
     * white or gray icon.
     */
    private var hasSelectedParticipant = false

    private lateinit var viewModel: SelectUsersViewModel
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Holds the last debounced query, or null after emptyToNull, so loadMore fetches later pages
     * with the same filter that loadData used.
     */
    private var searchQuery: String? = null

    private lateinit var progressBinding: ViewMergedHorizontalProgressBarBinding

    /**
     * A getter rather than a stored value, so it reads binding on each call and is only safe after
     * onCreate has assigned binding.
     */
    private val progressParentBinding get() = binding.progressInclude

    private lateinit var binding: ActivitySelectUsersBinding

    /**
     * Each delegate reads the extra under the same key that newIntent writes, so a key changed in
     * one place must be changed in the other.
     */
    private val networkEid by extra<String>("NETWORK_EID")
    private val numRequiredUsers by extra<Int>("NUM_REQUIRED_USERS")
    private val titleExtra by extra<String>("TITLE")
    private val searchHint by extra<String>("SEARCH_HINT")
    private val selectMultiple by extra<Boolean>("SELECT_MULTIPLE")
    private val excludeCurrentUser by extra<Boolean>("EXCLUDE_CURRENT_USER")
    private val insertCurrentUser by extra<Boolean>("insert_current_user")
    private val taskAuthorsInfo by extra<TaskAuthorsInfo>("TASK_AUTHORS_INFO")
    private val showClearAllButton by extra<Boolean>(EXTRA_SHOW_CLEAR_ALL_BUTTON)
    private val showDoneButton by extra<Boolean>(EXTRA_SHOW_DONE_BUTTON)

    /**
     * Falls back to an empty list when the extras or this key are missing, as the JSON newIntent
     * leaves the key out if "excludedUserIds" is absent.
     */
    private val filteredEids: List<String> by unsafeLazy {
        intent.extras?.getStringArrayList("FILTERED_USERS_EIDS") ?: emptyList()
    }

    private val preSelectedEids: List<String> by unsafeLazy {
        intent.extras?.getStringArrayList("SELECTED_USERS_EIDS") ?: emptyList()
    }

    private val selectedUsersAdapter = DelegatableAdapter()
    private val allUsersAdapter = DelegatableAdapter()

    /**
     * Created enabled, but onCreate turns it off when the done button is shown, so back then
     * finishes without setting a result.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            collectResultAndFinish()
        }
    }

    /**
     * The lambda reads viewModel only when it runs, so building this listener before onCreate
     * assigns viewModel is fine as long as no scroll happens earlier.
     */
    private val loadMoreListener = LoadMoreListener(allUsersAdapter, onLoadMore = {
        viewModel.loadMore(networkEid, searchQuery, taskAuthorsInfo)
    })

    /**
     * Both text change and submit go through this Debouncer, so a burst of keystrokes ends in one
     * loadData call with the latest text, not one call per key.
     */
    private val searchDebounce: Debouncer<String> = object : Debouncer<String>(400L) {
        override fun onActivated(value: String) {
            searchQuery = value.emptyToNull()
            viewModel.loadData(
                networkEid,
                searchQuery,
                filteredEids,
                excludeCurrentUser,
                insertCurrentUser,
                taskAuthorsInfo
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AndroidInjection.inject(this@SelectUsersActivity)

        binding = ActivitySelectUsersBinding.inflate(layoutInflater)
        progressBinding = ViewMergedHorizontalProgressBarBinding.bind(binding.progressInclude.root)

        setContentView(binding.root)

        binding.toolbar.title = titleExtra ?: getString(R.string.SELECT_USERS_TITLE)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Finish the activity normally if done button is displayed
        if (!showDoneButton) {
            // Set after setSupportActionBar so it replaces the toolbar's own navigation click
            // handling; up then returns the selection instead of reaching the android.R.id.home
            // branch, which finishes with no result.
            binding.toolbar.setNavigationOnClickListener { collectResultAndFinish() }
        }

        // Change toolbar color to network main color
        NetworkColorUtils.updateToolbarAndStatusBarColors(this@SelectUsersActivity, binding.toolbar)

        // set up progress bars
        NetworkColorUtils.setDefaultProgressBarColor(progressBinding.horizontalProgressBar)

        binding.selectedUsersRecycler.adapter = selectedUsersAdapter
        binding.selectedUsersRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        binding.allUsersRecycler.adapter = allUsersAdapter
        binding.allUsersRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Taps in both lists go to the same toggleSelection, so tapping a user in the strip
        // removes it and tapping one in the full list adds or removes it.
        allUsersAdapter.addDelegate(UserAdapterDelegate(UserListAdapter.ItemType.USERS, { viewModel.toggleSelection(it) }))
        selectedUsersAdapter.addDelegate(UserAdapterDelegate(UserListAdapter.ItemType.SELECTED, selectAction = { viewModel.toggleSelection(it) }))

        viewModel = ViewModelProvider(this, viewModelFactory).get(SelectUsersViewModel::class.java)
        viewModel.observeUiState(this, this)
        // Passes preSelectedEids only here; later loadData calls from the search omit it, so the
        // view model must keep the selection across searches.
        viewModel.init(networkEid, filteredEids, preSelectedEids, excludeCurrentUser, insertCurrentUser, taskAuthorsInfo)

        binding.allUsersRecycler.addOnScrollListener(loadMoreListener)

        binding.btnClearFilters.btnClearFilters.setOnClickListener {
            viewModel.clearEntireSelection()
        }

        // Registering the Debouncer as a lifecycle observer ties any pending search to this
        // activity's lifecycle.
        lifecycle.addObserver(searchDebounce)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        // With the done button shown, back and up both leave without a result and only the done
        // item returns the selection.
        onBackPressedCallback.isEnabled = !showDoneButton
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_participants, menu)

        NetworkColorUtils.setMenuIconsTint(menu)

        val searchItem = menu.findItem(R.id.search)
        // The search view is made here, not in onCreate, so it stays null until the menu exists
        // and onChanged uses it through safe calls.
        val searchView = searchItem.actionView as SearchView

        this.searchView = searchView
        searchView.maxWidth = Int.MAX_VALUE
        searchView.setIconifiedByDefault(true)

        searchView.queryHint = searchHint ?: getString(R.string.SEARCH_IN_HINT, getString(R.string.MENU_ITEM_PERSONS))

        // Removes the left margin of the SearchView's edit frame.
        val searchEditFrame = searchView.findViewById<LinearLayout>(R.id.search_edit_frame)
        val searchEditFrameParams = searchEditFrame.layoutParams as LinearLayout.LayoutParams
        searchEditFrameParams.leftMargin = 0

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                searchDebounce.debounce(s)
                return true
            }

            override fun onQueryTextChange(s: String): Boolean {
                searchDebounce.debounce(s)
                return true
            }
        })

        return true
    }

    /**
     * Re-run through invalidateOptionsMenu whenever onChanged sees hasParticipant flip, so the
     * done item tracks the selection without rebuilding the menu on every state.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.done)?.run {
            isVisible = showDoneButton
            isEnabled = hasSelectedParticipant
            if (hasSelectedParticipant) {
                setIcon(R.drawable.ic_done_white_24dp)
            } else {
                setIcon(R.drawable.ic_done_gray_24dp)
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                hideSoftKeyboard()
                finish()
                true
            }
            R.id.done -> {
                collectResultAndFinish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onChanged(state: SelectUsersState) {
        // update done action's state
        if (hasSelectedParticipant != state.hasParticipant) {
            hasSelectedParticipant = state.hasParticipant
            invalidateOptionsMenu()
        }

        startAutoTransition()

        // Copied before the adapters update so the scroll listener does not request another page
        // while one is loading or after the last page.
        loadMoreListener.isLoading = state.isLoading
        loadMoreListener.hasMore = state.hasMore

        // Each adapter is diffed against its current items, so only changed rows are rebound and
        // scroll position in the full list is kept.
        selectedUsersAdapter.setItemsWithDiffs(
            state.selectedUsers,
            CommonDiffUtilCallback(selectedUsersAdapter.items, state.selectedUsers)
        )
        allUsersAdapter.setItemsWithDiffs(
            state.allUsers,
            CommonDiffUtilCallback(allUsersAdapter.items, state.allUsers)
        )

        binding.selectedUsersViews.setVisible(state.selectedUsers.isNotEmpty())
        binding.btnClearFilters.btnClearFilters.setVisible(showClearAllButton && state.selectedUsers.isNotEmpty())

        // progress
        progressParentBinding.horizontalProgressBarContainer.setVisible(state.isLoading)

        // error
        state.error.get(state)?.let { ErrorHandler.handleError(this@SelectUsersActivity, it) }

        // load more
        if (state.checkLoadMore.get(state) != null) loadMoreListener.trigger(binding.allUsersRecycler)

        // selection changed
        if (state.selectionChanged.get(state) != null) {
            searchView?.setQuery(null, false)
            searchView?.isIconified = true
            binding.selectedUsersRecycler.scrollToPosition(state.selectedUsers.size - 1)
        }

        // single selection
        if (!selectMultiple && state.selectedUsers.size == 1) {
            collectResultAndFinish()
        }
    }

    private fun startAutoTransition() {
        val transition = AutoTransition().apply {
            excludeChildren(R.id.allUsersRecycler, true)
            excludeChildren(R.id.selectedUsersRecycler, true)
            excludeTarget(R.id.allUsersRecycler, true)
            excludeTarget(R.id.selectedUsersRecycler, true)
        }
    }


    /**
     * Builds the result from the adapter's current items, not from the view model, and casts each
     * to UserUiModel, which holds as long as this adapter only gets user models.
     */
    private fun collectResultAndFinish() {
        val selectedEids = selectedUsersAdapter.items
            .map { it as UserUiModel }
            .map(UserUiModel::eid)

        // Example: with numRequiredUsers 2 and one user chosen, 1 < 2 shows the plural message for
        // 2 and the screen stays open so the user can add more.
        if (selectedEids.size < numRequiredUsers) {
            Toast.makeText(
                this@SelectUsersActivity,
                resources.getQuantityString(
                    R.plurals.ERROR_NOT_ENOUGH_USERS_SELECTED,
                    numRequiredUsers,
                    numRequiredUsers
                ),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            val resultIntent = Intent().apply {
                // Uses the same key the caller passes pre-selected users under, so a result can be
                // fed straight back into newIntent as selectedEids.
                putStringArrayListExtra("SELECTED_USERS_EIDS", ArrayList(selectedEids))
            }
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    companion object {
        const val EXTRA_SHOW_DONE_BUTTON = "extra_show_done_button"
        const val EXTRA_SHOW_CLEAR_ALL_BUTTON = "extra_show_clear_all_button"

        /**
         * Writes every extra the activity reads, with defaults giving a multi-select picker that
         * needs one user, leaves out the current user and shows the done button.
         */
        fun newIntent(
            context: Context,
            networkEid: String,
            filteredIds: Collection<String> = emptyList(),
            selectedEids: Collection<String> = emptyList(),
            numRequireUsers: Int = 1,
            title: String? = null,
            searchHint: String? = null,
            selectMultiple: Boolean = true,
            excludeCurrentUser: Boolean = true,
            insertCurrentUser: Boolean = false,
            showClearAllButton : Boolean = false,
            showDoneButton : Boolean = true,
            taskAuthorsInfo: TaskAuthorsInfo? = null
        ): Intent =
            Intent(context, SelectUsersActivity::class.java)
                .putExtra("NETWORK_EID", networkEid)
                .putExtra("FILTERED_USERS_EIDS", ArrayList(filteredIds))
                .putExtra("SELECTED_USERS_EIDS", ArrayList(selectedEids))
                .putExtra("NUM_REQUIRED_USERS", numRequireUsers)
                .putExtra("SELECT_MULTIPLE", selectMultiple)
                .putExtra("SEARCH_HINT", searchHint)
                .putExtra("TITLE", title)
                .putExtra("EXCLUDE_CURRENT_USER", excludeCurrentUser)
                .putExtra("insert_current_user", insertCurrentUser)
                .putExtra(EXTRA_SHOW_CLEAR_ALL_BUTTON, showClearAllButton)
                .putExtra(EXTRA_SHOW_DONE_BUTTON, showDoneButton)
                .putExtra("TASK_AUTHORS_INFO", taskAuthorsInfo)

        /**
         * Builds the launch intent from a JSON object; only keys present in it are copied, and the
         * four display and current-user flags are always forced to the same fixed values.
         */
        fun newIntent(context: Context, networkEid: String, jsonObject: JSONObject): Intent {
            val intent = Intent(context, SelectUsersActivity::class.java)
            intent.putExtra("NETWORK_EID", networkEid)
            if(jsonObject.has("excludedUserIds")) {
                // Maps "excludedUserIds" to the filtered list the view model uses to hide users,
                // not to any selection.
                intent.putExtra("FILTERED_USERS_EIDS", VallelixAppApiBridge.getStringListFromJsonArray(jsonObject.getJSONArray("excludedUserIds")))
            }
            if(jsonObject.has("numRequiredUsers")) {
                intent.putExtra("NUM_REQUIRED_USERS", jsonObject.getInt("numRequiredUsers"))
            }
            if(jsonObject.has("selectMultiple")) {
                intent.putExtra("SELECT_MULTIPLE", jsonObject.getBoolean("selectMultiple"))
            }
            if(jsonObject.has("selectedUserIds")) {
                intent.putExtra("SELECTED_USERS_EIDS", VallelixAppApiBridge.getStringListFromJsonArray(jsonObject.getJSONArray("selectedUserIds")))
            }
            if(jsonObject.has("title")) {
                intent.putExtra("TITLE", jsonObject.getString("title"))
            }
            // These four extras are set whatever the JSON holds, so callers going through this
            // overload cannot change them.
            intent.putExtra("EXCLUDE_CURRENT_USER", true)
            intent.putExtra("insert_current_user", false)
            intent.putExtra(EXTRA_SHOW_CLEAR_ALL_BUTTON, false)
            intent.putExtra(EXTRA_SHOW_DONE_BUTTON, true)
            return intent
        }


    }
}
