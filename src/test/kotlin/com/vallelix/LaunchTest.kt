/*
 * Runs the launcher flow under Robolectric. It covers the sign-in screen when signed out, the skip
 * to network selection when a refresh token is stored, an invitation deep link that signs in, and
 * the hidden environment chooser. Each test starts LauncherActivity with a specific intent and
 * checks the next activity started.
 */
package com.vallelix

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import com.vallelix.controller.externalnavigation.ExternalNavigator
import com.vallelix.controller.externalnavigation.PushMessage
import com.vallelix.host.AppHost
import com.vallelix.ui.activities.LauncherActivity
import com.vallelix.ui.activities.LoginActivity
import com.vallelix.ui.activities.SamlLoginActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LaunchTest : AppTestBase() {

    @Test
    fun `the launcher shows sign-in, hides registration without a link, and opens the username step`() {
        val launcher = AppHost.start<LauncherActivity>(AppHost.launcherIntent())
        assertEquals(launcher.getString(R.string.LAUNCHER_LOGIN_BUTTON), launcher.requireViewById<Button>(R.id.launcher_login_button).text.toString())
        // The registration button stays hidden when there is no registration link.
        assertEquals(View.GONE, launcher.requireViewById<View>(R.id.launcher_register_button).visibility)
        launcher.click(R.id.launcher_login_button)
        next<SamlLoginActivity>()
    }

    @Test
    fun `a signed-in user goes straight on, keeping a tapped push message`() {
        // A stored refresh token counts as signed in, so the launcher finishes and moves on.
        storage.storeRefreshToken("r")
        // The push payload rides along as JSON in the extra and must reach the network picker
        // unchanged.
        val push = AppHost.launcherIntent().putExtra("extra", """{"networkEid":"n-north","url":"https://north.vallelix.nl/news"}""")
        val launcher = AppHost.start<LauncherActivity>(push)
        assertTrue(launcher.isFinishing)
        val picker = next<SelectNetworkActivity>()
        assertEquals(PushMessage("n-north", "https://north.vallelix.nl/news"), ExternalNavigator.getExternalNavigator(picker.intent))
    }

    @Test
    fun `an invitation link opens the password form and signs in with its credentials`() {
        val link = "https://north.vallelix.nl/join?email=anna@example.com&authentication_code=correct-horse"
        // setClassName aims the VIEW intent at the launcher, as a tapped link would.
        AppHost.start<LauncherActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(AppHost.app(), LauncherActivity::class.java.name))
        next<LoginActivity>()
        // The e-mail and code in the link sign in, leaving a valid refresh token.
        assertTrue(storage.isRefreshTokenValid)
        next<SelectNetworkActivity>()
    }

    @Test
    fun `the environment chooser switches the backend and restarts the launcher`() {
        val launcher = AppHost.start<LauncherActivity>(AppHost.launcherIntent())
        // Tapping the logo opens the environment chooser dialog.
        launcher.click(R.id.launcher_logo)
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking the item at position 1 must pick STAGING.
        chooser.listView.performItemClick(null, 1, 1)
        AppHost.idle()
        assertEquals(EnvironmentRepository.STAGING, com.vallelix.dagger.modules.NetworkModule.getEnvironment(AppHost.app()))
        // Switching the environment starts the launcher again.
        next<LauncherActivity>()
    }
}
