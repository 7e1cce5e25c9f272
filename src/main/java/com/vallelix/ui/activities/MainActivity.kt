package com.vallelix.ui.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.vallelix.Environment
import com.vallelix.controller.externalnavigation.AppLink
import com.vallelix.controller.externalnavigation.ExternalNavigator
import com.vallelix.feature.emailconfirmation.EmailConfirmationActivity
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.ui.fragments.DebugFragment
import com.vallelix.util.NavigationUtils
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityMainBinding
import javax.inject.Inject

/**
 * The main screen of the open network. It follows the active network (which also keeps its
 * feature toggles current) for its title, and offers to switch network or sign out.
 */
class MainActivity : AppCompatActivity() {

    @Inject
    lateinit var networkRepositoryCo: NetworkRepositoryCo

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var environment: Environment

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A confirm-email link that came along (launcher, sign-in, network picker) opens its flow on top, once.
        (ExternalNavigator.getExternalNavigator(intent) as? AppLink)?.takeIf { it.isConfirmEmailLink() }?.let {
            intent.removeExtra(ExternalNavigator.NAVIGATION_DATA)
            startActivity(EmailConfirmationActivity.getStartIntent(this, it.url))
        }
        networkRepositoryCo.getActiveNetwork()?.let(::showNetwork)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                networkRepositoryCo.activeNetworkFlow.collect(::showNetwork)
            }
        }
    }

    private fun showNetwork(network: NetworkResponse) {
        title = network.name
        binding.mainNetworkName.text = getString(R.string.MAIN_WELCOME, network.name)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (sharedStorageUtils.getNetworkCount() > 1) {
            menu.add(Menu.NONE, R.id.action_switch_network, Menu.NONE, R.string.SWITCH_NETWORK)
        }
        menu.add(Menu.NONE, R.id.action_logout, Menu.NONE, R.string.LOGOUT)
        if (environment.isDevelopmentBuild) menu.add(Menu.NONE, R.id.action_debug, Menu.NONE, R.string.DEBUG_MENU)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_switch_network -> {
            startActivity(SelectNetworkActivity.getStartIntent(this, false))
            true
        }
        R.id.action_logout -> {
            NavigationUtils.logOut(this)
            true
        }
        R.id.action_debug -> {
            sharedStorageUtils.getNetworkEid()?.let { DebugFragment.newInstance(it).show(supportFragmentManager, DebugFragment.TAG) }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
