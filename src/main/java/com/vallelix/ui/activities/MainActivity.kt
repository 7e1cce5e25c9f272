package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.vallelix.feature.search.global.GlobalSearchActivity
import com.vallelix.feature.tasks.compose.ComposeTaskActivity
import com.vallelix.feature.tasks.data.TaskOperation
import com.vallelix.feature.tasks.detail.TaskDetailActivity
import com.vallelix.feature.tasks.home.TasksFragment
import com.vallelix.feature.tasks.list.TasksListFragment
import com.vallelix.Environment
import com.vallelix.controller.externalnavigation.AppLink
import com.vallelix.controller.externalnavigation.ExternalNavigator
import com.vallelix.feature.emailconfirmation.EmailConfirmationActivity
import com.vallelix.feature.settings.SettingsMenu
import com.vallelix.feature.settings.dnd.DndViewModel
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.domain.UrlType
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.ui.fragments.DebugFragment
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.ParseUrlForNavigationUseCase
import com.vallelix.util.NavigationUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import dagger.android.AndroidInjection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityMainBinding
import javax.inject.Inject

/**
 * The main screen of the open network. It follows the active network (which also keeps its
 * feature toggles current) for its title, and offers to switch network or sign out.
 *
 * It hosts the network's screens as destinations of navigation/main_navigation.xml, moved between
 * with the bottom navigation. As a [BridgeViewModel] host it shares a [FragmentBridgeViewModel]
 * with them: the current destination's [ActivityConfiguration] sets the action bar (title, logo,
 * elevation, search), the floating action button and the bottom navigation's visibility, and a
 * tap on the button goes back to the destination.
 */
class MainActivity : AppCompatActivity(), BridgeViewModel, TasksFragment.TasksListener {

    @Inject
    lateinit var networkRepositoryCo: NetworkRepositoryCo

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var environment: Environment

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var settingsMenu: SettingsMenu

    @Inject
    lateinit var parseUrlForNavigationUseCase: ParseUrlForNavigationUseCase

    private lateinit var binding: ActivityMainBinding
    private lateinit var navController: NavController
    private lateinit var fragmentBridgeViewModel: FragmentBridgeViewModel

    /** The configuration applied now; null before the first destination. */
    private var configuration: ActivityConfiguration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpNavigation()
        // Only on a fresh start: on a restore the NavController brings back its own back stack,
        // and navigating again would stack the news screen twice.
        if (savedInstanceState == null) intent.getStringExtra(EXTRA_NEWS_FILTER)?.let { navController.navigate(R.id.newsScreen, bundleOf("filterType" to it)) }
        settingsMenu.load(this)
        // The timeline's do-not-disturb banner follows the server's status, read each time the screen starts.
        ViewModelProvider(this, viewModelsFactory)[DndViewModel::class.java].let { dnd ->
            sharedStorageUtils.networkEid?.let(dnd::init)
            lifecycle.addObserver(dnd)
        }
        // A confirm-email link that came along (launcher, sign-in, network picker) opens its flow on top, once.
        (ExternalNavigator.getExternalNavigator(intent) as? AppLink)?.takeIf { it.isConfirmEmailLink() }?.let {
            // Removed before the check below, so a confirm-email link is never also parsed as a
            // page link.
            intent.removeExtra(ExternalNavigator.NAVIGATION_DATA)
            startActivity(EmailConfirmationActivity.getStartIntent(this, it.url))
        }
        // A link to one of the network's custom pages opens it here (customPageScreen's link), once.
        (ExternalNavigator.getExternalNavigator(intent) as? AppLink)?.let { link ->
            lifecycleScope.launch {
                // Waits for the use case's first result; any link other than a page stops here and
                // stays on the intent.
                val page = parseUrlForNavigationUseCase.executeCo(link.url).first() as? UrlType.PageById ?: return@launch
                intent.removeExtra(ExternalNavigator.NAVIGATION_DATA)
                // This URI must match the deep link declared for customPageScreen in the
                // navigation graph.
                navController.navigate(Uri.parse("navigate://app.example/page/${page.eid}"))
            }
        }
        // Shown at once from the stored network; the flow below then keeps it current, collecting
        // only while the screen is started.
        networkRepositoryCo.getActiveNetwork()?.let(::showNetwork)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                networkRepositoryCo.activeNetworkFlow.collect(::showNetwork)
            }
        }
    }

    /** The window's title is the network; the action bar shows it under the destination's title. */
    private fun showNetwork(network: NetworkResponse) {
        title = network.name
        supportActionBar?.subtitle = network.name
    }

    private fun setUpNavigation() {
        navController = (supportFragmentManager.findFragmentById(R.id.main_nav_host) as NavHostFragment).navController
        binding.mainBottomNavigation.setupWithNavController(navController)
        fragmentBridgeViewModel = ViewModelProvider(this, viewModelsFactory)[FragmentBridgeViewModel::class.java]
        navController.addOnDestinationChangedListener { _, destination, _ -> applyConfiguration(destination) }
        // Any posted configuration re-applies the current destination's, so one posted by another
        // destination only shows once that destination is current.
        fragmentBridgeViewModel.observeActivityConfigurations(this) {
            navController.currentDestination?.let(::applyConfiguration)
        }
        // Taps before the first configuration do nothing.
        binding.mainFab.setOnClickListener { configuration?.fabState?.onClick(it, fragmentBridgeViewModel::onFabClicked) }
    }

    /**
     * Dresses the screen for [destination]: with the configuration it asked for, else (until it
     * asks) with its label as title, no button, and the bottom navigation on top-level destinations.
     */
    private fun applyConfiguration(destination: NavDestination) {
        // Until the destination posts its own configuration, the bottom navigation shows only for
        // destinations that are items in its menu.
        val config = fragmentBridgeViewModel.getActivityConfiguration(destination.id) ?: ActivityConfiguration(
            title = destination.label?.toString().orEmpty(),
            elevation = DEFAULT_ELEVATION,
            fabState = FabState.NONE,
            shouldShowVallelixLogo = false,
            bottomNavigationVisibility = binding.mainBottomNavigation.menu.findItem(destination.id) != null
        )
        // An equal configuration changes nothing, which also spares rebuilding the menu.
        if (config == configuration) return
        configuration = config
        supportActionBar?.run {
            title = config.title
            // Elevation is given in dp. For example, 4 dp at a density of 3 gives 12 px.
            elevation = config.elevation * resources.displayMetrics.density
            // The logo is always set but shows only when the configuration asks for it.
            setLogo(R.drawable.ic_vallelix_logo)
            setDisplayShowHomeEnabled(config.shouldShowVallelixLogo)
            setDisplayUseLogoEnabled(config.shouldShowVallelixLogo)
        }
        // A restricted configuration hides the button whatever its state.
        binding.mainFab.isVisible = !config.isRestricted && config.fabState != FabState.NONE
        binding.mainBottomNavigation.isVisible = config.bottomNavigationVisibility
        // The menu's search item depends on the new configuration.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The destination handles its search action in its own onOptionsItemSelected.
        if (configuration?.shouldShowProfile == true) {
            menu.add(Menu.NONE, R.id.action_search, Menu.NONE, R.string.SEARCH_TITLE)
                .setIcon(android.R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        // The network picker stores this count; with one network there is nothing to switch to.
        if (sharedStorageUtils.getNetworkCount() > 1) {
            menu.add(Menu.NONE, R.id.action_switch_network, Menu.NONE, R.string.SWITCH_NETWORK)
        }
        // the bottom navigation holds five destinations at most: the groups open from here, as the organisation does
        menu.add(Menu.NONE, R.id.newsScreen, Menu.NONE, R.string.MENU_ITEM_NEWS)
        menu.add(Menu.NONE, R.id.groupsScreen, Menu.NONE, R.string.MENU_ITEM_GROUPS)
        menu.add(Menu.NONE, R.id.action_organization, Menu.NONE, R.string.MENU_ITEM_ORGANIZATION)
        menu.add(Menu.NONE, R.id.aboutScreen, Menu.NONE, R.string.SETTINGS_ABOUT_TITLE)
        // Settings items go between about and logout; [settingsMenu] also gets the first pick when
        // an item is selected.
        settingsMenu.addTo(this, menu)
        menu.add(Menu.NONE, R.id.action_logout, Menu.NONE, R.string.LOGOUT)
        if (environment.isDevelopmentBuild) menu.add(Menu.NONE, R.id.action_debug, Menu.NONE, R.string.DEBUG_MENU)
        return true
    }

    /**
     * Items that [settingsMenu] takes stop here; only the rest reach the cases below.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = settingsMenu.onSelected(this, item) || when (item.itemId) {
        // the timeline's search is the global search; other destinations handle their own
        R.id.action_search -> navController.currentDestination?.id == R.id.timelineScreen &&
            true.also { startActivity(GlobalSearchActivity.getIntent(this)) }
        R.id.action_switch_network -> {
            startActivity(SelectNetworkActivity.getStartIntent(this, false))
            true
        }
        R.id.newsScreen -> {
            navController.navigate(R.id.newsScreen)
            true
        }
        // These item ids are destination ids, so they are navigated to directly.
        R.id.groupsScreen, R.id.aboutScreen -> {
            navController.navigate(item.itemId)
            true
        }
        R.id.action_organization -> {
            navController.navigate(R.id.organizationScreen)
            true
        }
        R.id.action_logout -> {
            NavigationUtils.logOut(this)
            true
        }
        R.id.action_debug -> {
            // Does nothing when no network is stored.
            sharedStorageUtils.getNetworkEid()?.let { DebugFragment.newInstance(it).show(supportFragmentManager, DebugFragment.TAG) }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        private const val DEFAULT_ELEVATION = 4f
        private const val EXTRA_NEWS_FILTER = "NEWS_FILTER"

        /** The main screen showing the news list with [filter] (a NewsListFilterState name, e.g. "DRAFT"). */
        fun getIntentForNews(context: Context, filter: String): Intent =
            Intent(context, MainActivity::class.java).putExtra(EXTRA_NEWS_FILTER, filter).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    /**
     * The collection type does not change which screen opens.
     */
    override fun openTaskDetailScreen(eid: String, type: TasksListFragment.TasksCollectionType) =
        startActivity(TaskDetailActivity.newIntent(this, eid))

    override fun performTaskOperation(op: TaskOperation) = when (op) {
        is TaskOperation.Edit -> startActivity(ComposeTaskActivity.newIntent(this, op.eid))
    }
}
