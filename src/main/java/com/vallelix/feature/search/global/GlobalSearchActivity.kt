/*
 * Hosts the global search. A SearchView in the toolbar feeds GlobalSearchResultsViewModel: typing
 * goes through typeQuery and submitting through submitQuery, while GlobalSearchResultsFragment
 * shows the lists. The activity also observes the view model's state, but only for navigation.
 * Each navigateTo event is taken once and handed to SearchNavigationHandler with the stored
 * network eid.
 */
package com.vallelix.feature.search.global

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.feature.search.global.results.GlobalSearchResultsFragment
import com.vallelix.feature.search.global.results.GlobalSearchResultsState
import com.vallelix.feature.search.global.results.GlobalSearchResultsViewModel
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.hideSoftKeyboard
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityGlobalSearchBinding

/**
 * The global search from the main screen: a search field over GlobalSearchResultsFragment (typing gives suggestions,
 * submitting the results); the results' navigation events go to SearchNavigationHandler.
 */
class GlobalSearchActivity : AppCompatActivity(), Observer<GlobalSearchResultsState> {

    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject lateinit var searchNavigationHandler: SearchNavigationHandler

    private lateinit var viewModel: GlobalSearchResultsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        val binding = ActivityGlobalSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)
        // The toolbar's navigation icon closes the screen.
        binding.toolbar.setNavigationOnClickListener { finish() }
        viewModel = ViewModelProvider(this, viewModelFactory)[GlobalSearchResultsViewModel::class.java]
        // Only on first creation is the empty query typed and the results fragment placed. After
        // recreation the view model keeps its state and the fragment manager restores the
        // fragment.
        if (savedInstanceState == null) {
            viewModel.typeQuery("")
            supportFragmentManager.beginTransaction().replace(R.id.globalSearchFrameLayout, GlobalSearchResultsFragment.newInstance()).commit()
        }
        viewModel.observeUiState(this, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_global_search, menu)
        val searchView = menu.findItem(R.id.search).actionView as SearchView
        // MAX_VALUE lets the field take the toolbar's full width, and onActionViewExpanded opens
        // it already expanded.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.onActionViewExpanded()
        searchView.queryHint = getString(R.string.SEARCH_PLACEHOLDER)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting runs the full search and hides the keyboard. Returning true tells
            // SearchView the query was handled.
            override fun onQueryTextSubmit(query: String): Boolean {
                viewModel.submitQuery(query)
                hideSoftKeyboard(this@GlobalSearchActivity)
                return true
            }

            // Each change, clearing included, goes to typeQuery for suggestions.
            override fun onQueryTextChange(query: String): Boolean {
                viewModel.typeQuery(query)
                return true
            }
        })
        return true
    }

    override fun onChanged(state: GlobalSearchResultsState) {
        // get(this) hands out each navigation once. The !! throws when no network eid is stored.
        state.navigateTo.get(this)?.let { searchNavigationHandler.handleNavigation(it, sharedStorageUtils.networkEid!!, this) }
    }

    companion object {
        fun getIntent(context: Context) = Intent(context, GlobalSearchActivity::class.java)
    }
}
