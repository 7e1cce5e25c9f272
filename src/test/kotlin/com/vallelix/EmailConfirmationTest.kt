/*
 * Opens confirm-email links through the launcher and follows, with next, each activity the app
 * starts after the link. It then checks the confirmation screen's text and u-dirk's addresses in
 * the server state. One case signs in at the login screen. Another starts signed in and carries a
 * token the server refuses. A third saves a local toggle from the main screen's debug sheet and
 * reads it back.
 */
package com.vallelix

import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.children
import com.vallelix.feature.emailconfirmation.EmailConfirmationActivity
import com.vallelix.host.AppHost
import com.vallelix.ui.activities.LauncherActivity
import com.vallelix.ui.activities.LoginActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.fragments.DebugFragment
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class EmailConfirmationTest : AppTestBase() {

    /**
     * The link carries the address to confirm, a token and the network. Only the token differs
     * between tests.
     */
    private fun link(token: String) =
        "https://north.vallelix.nl/confirm-email?confirm_email=dirk.bakker@example.com&confirm_token=$token&networkEID=n-north"

    /**
     * An ACTION_VIEW intent aimed at LauncherActivity, the way the system delivers an opened link.
     */
    private fun open(link: String) = AppHost.start<LauncherActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(AppHost.app(), LauncherActivity::class.java.name)
    )

    /**
     * u-dirk's entry for email, or null when the server holds no such address.
     */
    private fun dirksAddress(email: String) = server.state.getAsJsonArray("users").map { it.asJsonObject }
        .first { it["eid"].asString == "u-dirk" }.getAsJsonArray("emailAddresses")
        .map { it.asJsonObject }.firstOrNull { it["value"].asString == email }

    @Test
    fun `a confirm-email link leads through sign-in to the confirmed, primary address`() {
        open(link("tok-dirk-1"))
        val login = next<LoginActivity>()
        login.type(R.id.login_username, "dirk@example.com")
        login.type(R.id.login_password, "tulip-garden")
        // After the login, next follows the started activities in order: the network picker, the
        // main screen, then the confirmation flow that main starts.
        login.click(R.id.login_button)
        next<SelectNetworkActivity>()
        AppHost.idle()
        next<MainActivity>()
        val flow = next<EmailConfirmationActivity>()
        val text = AppHost.visibleText(flow)
        assertTrue(flow.getString(R.string.SET_PRIMARY_CONFIRMED_TITLE) in text)
        // The description is filled with the new primary address and the previous one.
        assertTrue(flow.getString(R.string.SET_PRIMARY_CONFIRMED_DESCRIPTION, "dirk.bakker@example.com", "dirk@example.com") in text)
        // Confirming makes the new address primary and takes primary away from the old one.
        assertTrue(dirksAddress("dirk.bakker@example.com")!!["primary"].asBoolean)
        assertFalse(dirksAddress("dirk@example.com")!!["primary"].asBoolean)
        flow.click(R.id.goToTimelineButton)
        assertTrue(flow.isFinishing)
    }

    @Test
    fun `a link with a wrong token is refused and confirms nothing`() {
        // Signed in already, so the network picker follows the launcher with no login screen
        // between.
        signInAs("dirk@example.com")
        open(link("tok-forged"))
        next<SelectNetworkActivity>()
        next<MainActivity>()
        val flow = next<EmailConfirmationActivity>()
        // The refused token shows ERROR_CODE_1005 as a toast, and the screen stays on the confirm
        // step.
        assertEquals(flow.getString(R.string.ERROR_CODE_1005), ShadowToast.getTextOfLatestToast())
        assertTrue(flow.getString(R.string.SET_PRIMARY_CONFIRM_TITLE) in AppHost.visibleText(flow))
        // No entry for the address means the refused link added nothing.
        assertEquals(null, dirksAddress("dirk.bakker@example.com"))
        flow.click(R.id.skipForNowButton)
        assertTrue(flow.isFinishing)
    }

    @Test
    fun `the debug sheet of the main screen switches a local feature toggle`() {
        signInAs("dirk@example.com")
        AppHost.start<LauncherActivity>(AppHost.launcherIntent())
        next<SelectNetworkActivity>()
        val main = next<MainActivity>()
        shadowOf(main).clickMenuItem(R.id.action_debug)
        AppHost.idle()
        val sheet = main.supportFragmentManager.findFragmentByTag(DebugFragment.TAG) as DebugFragment
        // A row is found by its label in child 0. Child 1 is its switch.
        val row = sheet.requireView().requireViewById<LinearLayout>(R.id.togglesLayout).children
            .map { it as LinearLayout }.first { (it.getChildAt(0) as TextView).text == "giphyIntegration" }
        (row.getChildAt(1) as SwitchCompat).isChecked = true
        sheet.requireView().requireViewById<android.view.View>(R.id.applyButtonLocal).performClick()
        // Reads the local toggles back from the sheet's repository after apply.
        assertTrue(sheet.repositoryLocalCo.blockingGet().giphyIntegration)
    }
}
