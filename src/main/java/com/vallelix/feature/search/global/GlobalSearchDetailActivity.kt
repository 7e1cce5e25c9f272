/*
 * Shows the drill-down search results for one search item type, starting from the type and query
 * passed in the launching intent. onCreate injects dependencies, gets the drill-down view model,
 * submits the starting query and adds the results fragment, then observes UI state. onChanged
 * passes any pending navigation to SearchNavigationHandler. The SearchView is built later, in
 * onCreateOptionsMenu, and sends submitted or cleared queries to the same view model. The query
 * text survives recreation by being saved to the bundle and read back into restoredQuery, which
 * the menu setup uses to refill the field.
 */
package com.vallelix.feature.search.global

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.feature.search.global.SearchItemUiModel.SearchItemType
import com.vallelix.feature.search.global.drilldown.GlobalSearchDrilldownFragment
import com.vallelix.feature.search.global.drilldown.GlobalSearchDrilldownState
import com.vallelix.feature.search.global.drilldown.GlobalSearchDrilldownViewModel
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.hideSoftKeyboard
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityGlobalSearchBinding

/**
 * Observes drill-down state only to react to navigation requests; rendering the results is left to
 * the fragment.
 */
class GlobalSearchDetailActivity : AppCompatActivity(), Observer<GlobalSearchDrilldownState> {

    private lateinit var binding: ActivityGlobalSearchBinding

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var searchNavigationHandler: SearchNavigationHandler

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    private lateinit var searchView: SearchView
    private lateinit var networkEid: String
    /**
     * Starts as the intent's query extra and is replaced by the saved text in
     * onRestoreInstanceState, so the rebuilt SearchView shows what the user last typed.
     */
    private var restoredQuery: String? = null

    private lateinit var searchItemType: SearchItemType
    private lateinit var globalSearchDrilldownViewModel: GlobalSearchDrilldownViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the injected fields are already set when super
        // restores fragments.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityGlobalSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)

        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        // The !! makes onCreate throw if no network id is stored.
        networkEid = sharedStorageUtils.networkEid!!
        // The cast requires the activity to be started through getIntent, which always puts this
        // extra.
        searchItemType = intent.getSerializableExtra(SEARCH_TYPE) as SearchItemType
        restoredQuery = intent.getStringExtra(SEARCH_QUERY)

        globalSearchDrilldownViewModel = ViewModelProvider(this, viewModelFactory)[GlobalSearchDrilldownViewModel::class.java]

        // On recreation the fragment manager restores the fragment and the view model is retained,
        // so submitting and replacing again would repeat work already done.
        if (savedInstanceState == null) {
            globalSearchDrilldownViewModel.submitQuery(restoredQuery)

            val globalSearchDrilldownFragment = GlobalSearchDrilldownFragment.newInstance(searchItemType)
            supportFragmentManager.beginTransaction().replace(R.id.globalSearchFrameLayout, globalSearchDrilldownFragment).commit()
        }

        handleIntent(intent)

        // The activity is both the lifecycle owner and the observer, so updates stop when it is
        // destroyed.
        globalSearchDrilldownViewModel.observeUiState(this, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_global_search, menu)
        NetworkColorUtils.setMenuIconsTint(menu)

        // Associate searchable configuration with the SearchView
        val searchMenuItem = menu.findItem(R.id.search)
        // searchView is first assigned here, so onSaveInstanceState and handleIntent rely on the
        // menu having been created.
        searchView = searchMenuItem.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Lifting the width cap lets the field span the whole toolbar.
        searchView.maxWidth = Integer.MAX_VALUE
        // Expanding it and clearing the iconified state shows the text field open instead of just
        // a search icon.
        searchView.onActionViewExpanded()
        searchView.setIconifiedByDefault(true)
        searchView.isIconified = false
        searchView.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchView.queryHint = getString(R.string.SEARCH_PLACEHOLDER)

        // Removes the left margin of the edit frame inside the SearchView so the text lines up
        // with the toolbar.
        val item: LinearLayout = searchView.findViewById(R.id.search_edit_frame)
        val layoutParams: LinearLayout.LayoutParams = item.layoutParams as LinearLayout.LayoutParams
        layoutParams.leftMargin = 0

        // The listener is attached only after this call, so filling in the text does not trigger
        // onQueryTextChange. A blank or null query is not submitted below.
        searchView.setQuery(restoredQuery, false)
        if (restoredQuery != null && !restoredQuery!!.isBlank()) {
            globalSearchDrilldownViewModel.submitQuery(restoredQuery)
            hideSoftKeyboard(this, searchView)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A null query is logged as an empty string.
                analyticsWrapper.logEvent(Event.SimpleEvent("Execute search", mapOf("Query keywords" to (query ?: ""))))
                globalSearchDrilldownViewModel.submitQuery(query)
                hideSoftKeyboard(this@GlobalSearchDetailActivity)
                return true
            }

            // Only a null or blank text changes results, by submitting null. Other typing returns
            // false and leaves the view model untouched until the query is submitted.
            override fun onQueryTextChange(query: String?): Boolean {
                if (query == null || query.isBlank()) {
                    globalSearchDrilldownViewModel.submitQuery(null)
                    return true
                }

                return false
            }
        })

        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under "search_key", which onRestoreInstanceState reads back.
        outState.putString("search_key", searchView.query.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        restoredQuery = savedInstanceState.getString("search_key")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newer one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onBackPressed() {
        hideSoftKeyboard(this)
        super.onBackPressed()
    }

    /**
     * A non-null navigation from navigateTo is handed to the handler together with the network id
     * read in onCreate.
     */
    override fun onChanged(state: GlobalSearchDrilldownState) {
        state.navigateTo.get(state)?.let {
            searchNavigationHandler.handleNavigation(it, networkEid, this)
        }
    }

    private fun handleIntent(intent: Intent) {
        // Search intents carry their text in SearchManager.QUERY. Setting it with submit true runs
        // onQueryTextSubmit, which logs the search and sends it to the view model.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            searchView.setQuery(query, true)
            hideSoftKeyboard(this)
        }
    }

    companion object {
        private const val SEARCH_TYPE = "searchType"
        private const val SEARCH_QUERY = "searchQuery"
        private val TAG = GlobalSearchDetailActivity::class.java.simpleName

        @JvmStatic
        fun getIntent(context: Context, type: SearchItemType, query: String): Intent {
            return Intent(context, GlobalSearchDetailActivity::class.java)
                .putExtra(SEARCH_TYPE, type)
                .putExtra(SEARCH_QUERY, query)
        }
    }
}
