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
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.util.NavigationUtils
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
        presenter.setProperties(intent.getBooleanExtra(EXTRA_AUTO_REDIRECT, false))
        presenter.bind(this)
    }

    override fun onDestroy() {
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
        android.R.id.home -> {
            presenter.onHomeClicked()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun navigateUp() = finish()

    override fun logOut(error: Throwable?) = NavigationUtils.logOut(this)

    override fun setLoadingVisible(visible: Boolean) {
        binding.networkLoading.isVisible = visible
        if (visible) binding.networkRetryLayout.isVisible = false
    }

    override fun storeNetworkCount(networks: List<NetworkResponse>) = sharedStorageUtils.storeNetworkCount(networks.size)

    override fun showNetworks(networks: List<NetworkResponse>) {
        binding.networkEmpty.isVisible = false
        adapter.networks = networks
    }

    override fun onNetworksNotAvailable() {
        binding.networkEmpty.isVisible = true
    }

    override fun hasCallingActivity(): Boolean = callingActivity != null

    override fun updateNetworkColors(network: NetworkResponse) = Unit

    override fun openSetPasswordActivity(network: NetworkResponse) = throw UnsupportedOperationException()

    override fun storePendingTermsAvailable() = sharedStorageUtils.storeTermsPending(true)

    override fun displayTermsDialog(network: NetworkResponse) = throw UnsupportedOperationException()

    override fun displayPrivacyDialog(network: NetworkResponse) = throw UnsupportedOperationException()

    /** Makes the network the active one and opens the main screen with any pending navigation. */
    override fun openTimeline(network: NetworkResponse) {
        sharedStorageUtils.storeNetworkEid(network.eid)
        dbUpdateTrigger.trigger(DBUpdateTriggerIndex.Network)
        val main = Intent(this, MainActivity::class.java)
        ExternalNavigator.getExternalNavigator(intent)?.let { main.putExtra(ExternalNavigator.NAVIGATION_DATA, it) }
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
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_network, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val network = networks[position]
            (holder.itemView as TextView).text = network.name
            holder.itemView.setOnClickListener { onClick(network) }
        }

        override fun getItemCount() = networks.size
    }

    companion object {
        private const val EXTRA_AUTO_REDIRECT = "AUTO_REDIRECT"

        /** With [autoRedirect], a user with a single network goes straight on to it. */
        @JvmStatic
        fun getStartIntent(context: Context, autoRedirect: Boolean): Intent =
            Intent(context, SelectNetworkActivity::class.java).putExtra(EXTRA_AUTO_REDIRECT, autoRedirect)
    }
}
