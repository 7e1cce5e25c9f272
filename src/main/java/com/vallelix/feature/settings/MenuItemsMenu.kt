package com.vallelix.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import androidx.navigation.findNavController
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.vallelix.api.webservice.MenuService
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.module.data.model.domain.MenuItemModel
import com.vallelix.module.data.model.domain.UrlType
import com.vallelix.ui.activities.ExternalWebAppActivity
import com.vallelix.ui.activities.LauncherActivity
import com.vallelix.util.FontAwesome
import com.vallelix.util.Logger
import javax.inject.Inject
import nl.vallelix.spar.R

/**
 * The network's own menu entries, read from the server (through MenuItemModel's Moshi adapters) into
 * the main screen's menu with their Font Awesome icons. An app opens in [ExternalWebAppActivity], an
 * external link in the browser, a custom page in the main screen, and the other entries through the app's own link
 * handling.
 */
class MenuItemsMenu @Inject constructor(private val menuService: MenuService, private val moshi: Moshi) {

    private var networkEid: String? = null
    private var items: List<MenuItemModel> = emptyList()

    /** Reads the entries of [networkEid]; a failure leaves the menu without them. */
    suspend fun load(networkEid: String) {
        items = try {
            // Needs a parameterized type because List<MenuItemModel> loses its element type at
            // runtime, and Moshi needs that type to pick the adapter.
            val type = Types.newParameterizedType(List::class.java, MenuItemModel::class.java)
            // use closes the response body after reading. A JSON null gives no entries.
            menuService.getMenuItems(networkEid).use { body -> moshi.adapter<List<MenuItemModel>>(type).fromJson(body.source()) }.orEmpty()
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled scope stops instead of counting as a load
            // failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Logger.reportWarning(TAG, "The menu items could not be loaded", e)
            emptyList()
        }
        // Set even when loading failed. The App entry's intent carries it.
        this.networkEid = networkEid
    }

    fun addTo(activity: Activity, menu: Menu) {
        val fontAwesome = FontAwesome(activity)
        // Each item's id is Menu.FIRST plus its index in items, within GROUP, so onSelected can
        // map the id back to its entry.
        items.forEachIndexed { index, item ->
            menu.add(GROUP, Menu.FIRST + index, Menu.CATEGORY_SECONDARY, item.title)
                .setIcon(fontAwesome.createDrawableFromName(item.icon.name, ICON_DPS, ICON_TEXT_SIZE))
        }
    }

    fun onSelected(activity: Activity, item: MenuItem): Boolean {
        if (item.groupId != GROUP) return false
        // Null when items changed after the menu was built; the item is then left to other
        // handlers.
        val entry = items.getOrNull(item.itemId - Menu.FIRST) ?: return false
        val uri = Uri.parse(entry.uri.toString())
        when (entry) {
            is MenuItemModel.App -> activity.startActivity(
                Intent(activity, ExternalWebAppActivity::class.java)
                    .putExtra("APP_ID", entry.eid)
                    .putExtra("APP_NAME", entry.title)
                    .putExtra("APP_URL", uri.toString())
                    .putExtra("NETWORK_EID", networkEid)
            )
            is MenuItemModel.ExternalLink -> activity.startActivityOrInform(Intent(Intent.ACTION_VIEW, uri))
            // a custom page opens in the main screen's graph (customPageScreen's link)
            is MenuItemModel.InternalDestination -> (entry.urlType as? UrlType.PageById)?.let {
                // Only a page by id has a destination in the main graph. Any other internal
                // destination goes through LauncherActivity's link handling, like the remaining
                // kinds.
                activity.findNavController(R.id.main_nav_host).navigate(Uri.parse("navigate://app.example/page/${it.eid}"))
            } ?: activity.startActivity(Intent(Intent.ACTION_VIEW, uri, activity, LauncherActivity::class.java))
            else -> activity.startActivity(Intent(Intent.ACTION_VIEW, uri, activity, LauncherActivity::class.java))
        }
        return true
    }

    private companion object {
        const val TAG = "MenuItemsMenu"
        /**
         * Keeps these entries apart from the settings ones, which use Menu.NONE.
         */
        const val GROUP = 13
        const val ICON_DPS = 24f
        const val ICON_TEXT_SIZE = 48f
    }
}
