/*
 * Shows the edit history of one message in a network. The network and message ids come from the
 * launching Intent, a list adapter gets a single item delegate, and the view model is asked to
 * load the data. The activity observes the view model's state. On each change it shows or hides
 * the loading, error and list views, replaces the adapter's items and passes any error to the
 * shared handler. The retry button repeats the same load. Build the launch Intent with getIntent
 * so that both required extras are present.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.EditHistoryItemDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.ViewUtils
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.edithistory.EditHistoryState
import com.vallelix.viewmodel.edithistory.EditHistoryViewModel
import dagger.android.AndroidInjection
import io.noties.markwon.Markwon
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityEditHistoryBinding

class EditHistoryActivity : AppCompatActivity(), Observer<EditHistoryState> {

    private lateinit var binding: ActivityEditHistoryBinding
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var markwon: Markwon

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var viewModel: EditHistoryViewModel
    private val adapter = DelegatableAdapter()
    private lateinit var networkEid: String
    private lateinit var messageEid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the injected fields are set before anything
        // below uses them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        val binding = ActivityEditHistoryBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)

        initToolbar()
        NetworkColorUtils.setDefaultProgressBarColor(binding.horizontalProgressBar)
        // Both extras are unwrapped with !!, so starting the activity without either one throws a
        // NullPointerException.
        networkEid = intent.getStringExtra(INTENT_KEY_NETWORK_EID)!!
        messageEid = intent.getStringExtra(INTENT_KEY_MESSAGE_EID)!!

        with(binding.recyclerView) {
            layoutManager = LinearLayoutManager(this@EditHistoryActivity)
            // The low data mode setting is read once here, so a change made while this screen is
            // open does not reach the delegate.
            adapter = this@EditHistoryActivity.adapter.apply {
                addDelegate(
                    EditHistoryItemDelegate(
                        markwon,
                        sharedStorageUtils.isLowDataModeEnabled()
                    )
                )
            }
        }
        binding.recyclerView.addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )
        viewModel = ViewModelProvider(this, viewModelFactory)[EditHistoryViewModel::class.java]
        // Observing starts before the first loadData call, so the activity does not miss the
        // loading state.
        viewModel.observeUiState(this, this)
        viewModel.loadData(networkEid, messageEid)

        binding.errorLayout.retryButton.setOnClickListener {
            viewModel.loadData(networkEid, messageEid)
        }
    }

    /**
     * The home (up) arrow only closes this activity. Any other item falls through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.NAVIGATION_UPDATE_TITLE)
        }
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)
    }

    override fun onChanged(uiState: EditHistoryState) {
        ViewUtils.setVisible(binding.loadingLayout, uiState.isLoading)
        ViewUtils.setVisible(binding.errorLayout.root, uiState.isError)
        // The list shows only when the state is not loading, not in error and has items. For
        // example, a finished load with no items and no error hides all three views.
        ViewUtils.setVisible(binding.recyclerView, !uiState.isError && !uiState.isLoading && uiState.items.isNotEmpty())
        adapter.setItems(uiState.items)
        // Any error the state yields is handed to ErrorHandler with this activity as its context.
        uiState.error.get(uiState)?.let { ErrorHandler.handleError(this, it) }
    }

    companion object {
        private const val INTENT_KEY_NETWORK_EID = "NETWORK_EID"
        private const val INTENT_KEY_MESSAGE_EID = "MESSAGE_EID"

        @JvmStatic
        fun getIntent(
            context: Context,
            networkId: String,
            messageEid: String
        ): Intent {
            return Intent(context, EditHistoryActivity::class.java)
                .putExtra(INTENT_KEY_NETWORK_EID, networkId)
                .putExtra(INTENT_KEY_MESSAGE_EID, messageEid)
        }
    }

}
