/*
 * Robolectric tests of the main screen that openNorthStore returns. They cover the bottom
 * navigation's starting tab and the about screen reached through the options menu. They also cover
 * the action bar and floating button settings a destination pushes through
 * FragmentBridgeViewModel, and the about screen when the stub server is closed before the main
 * screen starts. Each test acts through Robolectric shadows and idles AppHost before it asserts.
 */
package com.vallelix

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vallelix.host.AppHost
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.viewmodel.FragmentBridgeViewModel
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTestBase() {

    /**
     * Clicks the options menu's about item through the activity's shadow. It then idles AppHost,
     * so the navigation has happened before the caller reads the action bar or labels.
     */
    private fun MainActivity.openAbout() {
        shadowOf(this).clickMenuItem(R.id.aboutScreen)
        AppHost.idle()
    }

    /**
     * Splits the version label into lines, so tests can check single lines with containsAll
     * without depending on line order or extra lines.
     */
    private fun MainActivity.devInfo() = requireViewById<TextView>(R.id.versionNameLabel).text.toString().lines()

    @Test
    fun `the main screen opens on the timeline, and its menu on the about screen, dressed as it asks`() {
        val main = openNorthStore()
        assertEquals(R.id.timelineScreen, main.requireViewById<BottomNavigationView>(R.id.main_bottom_navigation).selectedItemId)
        main.openAbout()
        val bar = main.supportActionBar!!
        assertEquals(main.getString(R.string.SETTINGS_ABOUT_TITLE), bar.title)
        assertEquals("North Store", bar.subtitle)
        // displayOptions holds several flags at once, so the logo flag is tested as a bit mask.
        assertTrue(bar.displayOptions and ActionBar.DISPLAY_USE_LOGO != 0)
        // Elevation is compared in pixels: 4dp times the display density, for example 4 × 2.0 = 8f
        // at a density of 2, within 0.01f.
        assertEquals(4 * main.resources.displayMetrics.density, bar.elevation, 0.01f)
        assertEquals(View.GONE, main.requireViewById<View>(R.id.main_fab).visibility)
        // a development environment: the build and the signed-in user (GET me) instead of the version name
        assertTrue(main.devInfo().containsAll(listOf("Version:  0.1.0", "DB ver:   3", "Network:  North Store", "User:     Anna de Vries", "User eid: u-anna")))

        main.click(R.id.supportLabel)
        // The support link is read from the application shadow as the next started activity: an
        // ACTION_VIEW intent with the help page as its data.
        val support = shadowOf(AppHost.app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://north.vallelix.nl/help", support.action to support.dataString)
        main.click(R.id.licensesLabel)
        assertEquals(main.getString(R.string.LICENSES_TITLE), next<OssLicensesMenuActivity>().title)
    }

    @Test
    fun `a destination's button goes back to it through the bridge`() {
        val main = openNorthStore().apply { openAbout() }
        // ViewModelProvider returns the instance already stored for this owner and class, so the
        // test reaches the bridge the activity holds, if the activity obtained one the same way.
        val bridge = ViewModelProvider(main, main.viewModelsFactory)[FragmentBridgeViewModel::class.java]
        val tapped = mutableListOf<FabAction>()
        // Records each FAB action the bridge passes on to the activity. When get(calls) yields
        // null, nothing is recorded.
        bridge.observeActivityCalls(main) { calls -> calls.fabAction.get(calls)?.let(tapped::add) }
        // Pushes a configuration for the about destination: the title "News", a 4f elevation, a
        // SINGLE state with the NEWS action, and false.
        bridge.updateActivityConfiguration(R.id.aboutScreen, ActivityConfiguration("News", 4f, FabState.SINGLE(FabAction.NEWS), false))
        assertEquals("News", main.supportActionBar!!.title)
        main.click(R.id.main_fab)
        assertEquals(listOf(FabAction.NEWS), tapped)
        // a restricted destination offers no button
        bridge.updateActivityConfiguration(R.id.aboutScreen, ActivityConfiguration("News", 4f, FabState.SINGLE(FabAction.NEWS), false, false, true))
        assertEquals(View.GONE, main.requireViewById<View>(R.id.main_fab).visibility)
    }

    @Test
    fun `without the server the about screen still opens, without the user`() {
        // The server is closed in the beforeMain hook. The about screen still opens with its title
        // and the network name, and its user line reads null.
        val main = openNorthStore(beforeMain = { server.close() }).apply { openAbout() }
        assertEquals(main.getString(R.string.SETTINGS_ABOUT_TITLE), main.supportActionBar!!.title)
        assertTrue(main.devInfo().containsAll(listOf("Network:  North Store", "User:     null")))
    }
}
