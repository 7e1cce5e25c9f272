/*
 * Plays the view for SelectNetworkPresenter. It passes on the user's actions: a tapped network,
 * retry, logout, up, and precondition results. It also does what the presenter asks, such as
 * showing the list, the loading and retry states, errors, network colours and precondition
 * screens. Screens started for a result answer in onActivityResult, which hands the returned
 * network eid to the presenter. openTimeline stores the network as active, triggers a network
 * update and replaces the task with MainActivity, carrying along any pending external navigation.
 * The presenter gets its properties, then is bound in onCreate and unbound in onDestroy.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.externalnavigation.ExternalNavigator
import com.vallelix.feature.legaldocuments.PrivacyStatementActivity
import com.vallelix.feature.legaldocuments.TosDialogFragment
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.util.NavigationUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.SharedStorageUtils
import com.vallelix.module.data.model.error.ApiError
import dagger.android.AndroidInjection
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivitySelectNetworkBinding
import javax.inject.Inject

/**
 * The network picker: lists the user's networks and opens the chosen one (or the only one) once
 * its preconditions are met. [SelectNetworkPresenter] decides; this screen shows.
 */
class SelectNetworkActivity : AppCompatActivity(), SelectNetworkView {

    @Inject
    lateinit var presenter: SelectNetworkPresenter

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var dbUpdateTrigger: DBUpdateTrigger

    private lateinit var binding: ActivitySelectNetworkBinding
    /**
     * The lambda reads presenter only when a row is tapped, which happens after onCreate has
     * injected it.
     */
    private val adapter = NetworkAdapter { presenter.onNetworkSelected(it.eid) }

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivitySelectNetworkBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.SELECT_NETWORK_TITLE)
        binding.networkList.layoutManager = LinearLayoutManager(this)
        binding.networkList.adapter = adapter
        binding.networkRetryButton.setOnClickListener { presenter.onRetryClicked() }
        // setProperties comes before bind, so the auto-redirect flag is already set when the view
        // is bound.
        presenter.setProperties(intent.getBooleanExtra(EXTRA_AUTO_REDIRECT, false))
        presenter.bind(this)
    }

    override fun onDestroy() {
        // Pairs with bind in onCreate.
        presenter.unbind()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_logout, Menu.NONE, R.string.LOGOUT)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_logout -> {
            presenter.onLogoutClicked()
            true
        }
        // The action bar's up button; the presenter decides what it does.
        android.R.id.home -> {
            presenter.onHomeClicked()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun navigateUp() = finish()

    /**
     * The error is ignored: logout is the same whatever the cause.
     */
    override fun logOut(error: Throwable?) = NavigationUtils.logOut(this)

    override fun setLoadingVisible(visible: Boolean) {
        binding.networkLoading.isVisible = visible
        // Showing the loader hides the retry layout, but hiding the loader leaves it as it is, so
        // showRetryLayout can follow.
        if (visible) binding.networkRetryLayout.isVisible = false
    }

    /**
     * Only the count is stored; MainActivity offers to switch network when it is above one.
     */
    override fun storeNetworkCount(networks: List<NetworkResponse>) = sharedStorageUtils.storeNetworkCount(networks.size)

    override fun showNetworks(networks: List<NetworkResponse>) {
        binding.networkEmpty.isVisible = false
        // The setter redraws the whole list.
        adapter.networks = networks
    }

    override fun onNetworksNotAvailable() {
        binding.networkEmpty.isVisible = true
    }

    /**
     * callingActivity is non-null only when this screen was started for a result.
     */
    override fun hasCallingActivity(): Boolean = callingActivity != null

    /** Brands the app in the chosen network's colours (the app's own where it has none) and keeps them. */
    override fun updateNetworkColors(network: NetworkResponse) {
        val colors = NetworkColors.getInstance()
        val branding = network.colors
        if (branding == null) {
            colors.reset()
        } else {
            // Each colour falls back to the default passed as parseColor's second argument; the
            // link and button colours fall back to the toolbar background default.
            colors.setColors(
                NetworkColors.parseColor(branding.toolbarBgColor, NetworkColors.DEFAULT_TOOLBAR_BG_COLOR),
                NetworkColors.parseColor(branding.toolbarFgColor, NetworkColors.DEFAULT_TOOLBAR_FG_COLOR),
                NetworkColors.parseColor(branding.networkLinkColor, NetworkColors.DEFAULT_TOOLBAR_BG_COLOR),
                NetworkColors.parseColor(branding.networkButtonColor, NetworkColors.DEFAULT_TOOLBAR_BG_COLOR)
            )
        }
        // Saved in both branches, so a reset is kept too.
        colors.save(this)
    }

    override fun openSetPasswordActivity(network: NetworkResponse) =
        startActivityForResult(SetPasswordActivity.getStartIntent(this, network.eid), REQUEST_SET_PASSWORD)

    override fun storePendingTermsAvailable() = sharedStorageUtils.storeTermsPending(true)

    /** Asks to review the terms; the acceptance screen it opens answers in [onActivityResult]. */
    override fun displayTermsDialog(network: NetworkResponse) {
        // A dialog already under this tag, e.g. one restored after rotation, is not added twice.
        if (supportFragmentManager.findFragmentByTag(TosDialogFragment.TAG) != null) return
        // The network may load after the state was saved; the dialog is then kept for the restored screen.
        supportFragmentManager.beginTransaction()
            .add(TosDialogFragment.getInstance(network.eid, network.name), TosDialogFragment.TAG)
            .commitAllowingStateLoss()
    }

    override fun displayPrivacyDialog(network: NetworkResponse) =
        startActivityForResult(PrivacyStatementActivity.getStartIntent(this, network.eid, network.name), REQUEST_PRIVACY_STATEMENT)

    /** A precondition screen that ends with RESULT_OK has been met: the network is loaded again and opened. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and any other request codes are ignored.
        if (resultCode != RESULT_OK || requestCode !in PRECONDITION_REQUESTS) return
        // A result without the network eid extra is ignored too.
        data?.getStringExtra(RESULT_NETWORK_EID)?.let(presenter::onPreconditionResult)
    }

    /** Makes the network the active one and opens the main screen with any pending navigation. */
    override fun openTimeline(network: NetworkResponse) {
        // Stored first, so MainActivity finds it in sharedStorageUtils when it starts.
        sharedStorageUtils.storeNetworkEid(network.eid)
        dbUpdateTrigger.trigger(DBUpdateTriggerIndex.Network)
        val main = Intent(this, MainActivity::class.java)
        // Forwards the external link that came with this screen's intent; MainActivity reads the
        // same extra for confirm-email and custom page links.
        ExternalNavigator.getExternalNavigator(intent)?.let { main.putExtra(ExternalNavigator.NAVIGATION_DATA, it) }
        // NEW_TASK with CLEAR_TASK empties the back stack, so going back from the main screen does
        // not return here.
        startActivity(main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun showRetryLayout() {
        binding.networkRetryLayout.isVisible = true
    }

    override fun showConnectionError() {
        showRetryLayout()
        Toast.makeText(applicationContext, R.string.ERROR_NO_CONNECTION, Toast.LENGTH_LONG).show()
    }

    override fun showAuthenticationError() {
        Toast.makeText(applicationContext, R.string.ERROR_CODE_1001, Toast.LENGTH_LONG).show()
    }

    private class NetworkAdapter(private val onClick: (NetworkResponse) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var networks: List<NetworkResponse> = emptyList()
            set(value) {
                field = value
                // Every row is rebound, with no item animations.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_network, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val network = networks[position]
            (holder.itemView as TextView).text = network.name
            // The listener is set again on each bind, so a recycled row reports the network it
            // shows now.
            holder.itemView.setOnClickListener { onClick(network) }
        }

        override fun getItemCount() = networks.size
    }

    companion object {
        private const val EXTRA_AUTO_REDIRECT = "AUTO_REDIRECT"

        /** TosDialogFragment starts the terms acceptance screen with this request code. */
        private const val REQUEST_TERMS = 701
        private const val REQUEST_SET_PASSWORD = 702
        private const val REQUEST_PRIVACY_STATEMENT = 703
        /**
         * Only results for these three requests count as a met precondition in onActivityResult.
         */
        private val PRECONDITION_REQUESTS = setOf(REQUEST_TERMS, REQUEST_SET_PASSWORD, REQUEST_PRIVACY_STATEMENT)

        /** The extra in which each precondition screen returns the network it was opened for. */
        private const val RESULT_NETWORK_EID = "NETWORK_EID"

        /** With [autoRedirect], a user with a single network goes straight on to it. */
        @JvmStatic
        fun getStartIntent(context: Context, autoRedirect: Boolean): Intent =
            Intent(context, SelectNetworkActivity::class.java).putExtra(EXTRA_AUTO_REDIRECT, autoRedirect)
    }
}
