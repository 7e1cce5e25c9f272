/*
 * Robolectric tests of signing in. They start at SamlLoginActivity, whose username step sends a
 * password user to LoginActivity and a single sign-on user to a web view. They cover password
 * checks on the device and on the stub server, the lockout after repeated failures, sign-out,
 * access and refresh token handling, and an unreachable server. Each test moves through the
 * screens the steps start, then checks local storage and the server's state.
 */
package com.vallelix

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.vallelix.host.AppHost
import com.vallelix.ui.activities.ForgotPasswordActivity
import com.vallelix.ui.activities.LoginActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SamlLoginActivity
import com.vallelix.ui.activities.SamlWebViewActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTestBase() {

    /**
     * Runs the username step and returns the password form it starts. next takes its type from the
     * return type.
     */
    private fun passwordForm(user: String): LoginActivity {
        val step = AppHost.start<SamlLoginActivity>(Intent(AppHost.app(), SamlLoginActivity::class.java))
        step.type(R.id.saml_login_username, user)
        step.click(R.id.saml_next_button)
        return next()
    }

    private fun LoginActivity.signIn(password: String) {
        type(R.id.login_password, password)
        click(R.id.login_button)
    }

    private fun LoginActivity.passwordError() =
        requireViewById<TextInputLayout>(R.id.login_password_textinputlayout).error?.toString()

    @Test
    fun `password sign-in stores the session and lists the user's networks`() {
        val form = passwordForm("anna@example.com")
        assertEquals("anna@example.com", form.requireViewById<android.widget.TextView>(R.id.login_username).text.toString())
        form.signIn("correct-horse")
        // The session shows as a valid refresh token, and the username is kept for autocomplete.
        assertTrue(storage.isRefreshTokenValid)
        assertEquals(listOf("anna@example.com"), storage.usernamesForLoginAutocomplete)
        val picker = next<SelectNetworkActivity>()
        // The picker lists this user's two networks.
        assertEquals(2, picker.requireViewById<RecyclerView>(R.id.network_list).adapter!!.itemCount)
    }

    @Test
    fun `empty and short passwords are refused on the device, a wrong one by the server`() {
        val form = passwordForm("anna@example.com")
        // An empty and a five-character password are refused on the device with different
        // messages. Only the third, long enough, reaches the server, which refuses it.
        form.signIn("")
        assertEquals(form.getString(R.string.ERROR_FIELD_REQUIRED), form.passwordError())
        form.signIn("short")
        assertEquals(form.getString(R.string.ERROR_SHORT_PASSWORD), form.passwordError())
        form.signIn("wrong-horse")
        assertEquals(form.getString(R.string.LOGIN_VALIDATION_EMAIL), form.passwordError())
        // No refresh token is kept after the failures.
        assertFalse(storage.isRefreshTokenValid)
    }

    @Test
    fun `repeated wrong passwords block sign-in with a countdown and offer a reset`() {
        val form = passwordForm("bram@example.com")
        // Three wrong passwords in a row bring up the block dialog.
        repeat(3) { form.signIn("wrong-password") }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The countdown may already have ticked once, so either 30 or 29 seconds is accepted.
        val countdown = listOf("30", "29").map { form.getString(R.string.LOGIN_DISABLED_MESSAGE, it) }
        assertTrue(AppHost.visibleText(dialog.window!!.decorView).any { it in countdown })
        // The username field is disabled while sign-in is blocked.
        assertFalse(form.requireViewById<View>(R.id.login_username).isEnabled)
        // The positive button leads to the reset screen. Its button sends a reset, which the
        // server records under the email, and the screen finishes.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        val reset = next<ForgotPasswordActivity>()
        reset.click(R.id.forgot_password_button)
        assertEquals("bram@example.com", server.state.getAsJsonArray("passwordResets")[0].asString)
        assertTrue(reset.isFinishing)
    }

    @Test
    fun `the identity provider's redirect signs in, an error code closes it`() {
        val step = AppHost.start<SamlLoginActivity>(Intent(AppHost.app(), SamlLoginActivity::class.java))
        step.type(R.id.saml_login_username, "sara@sso.example.com")
        step.click(R.id.saml_next_button)
        val web = next<SamlWebViewActivity>()
        // The web view gets the server's SAML URL through the IPD_URL extra.
        assertEquals(server.baseUrl() + "auth/saml", web.intent.getStringExtra("IPD_URL"))
        // Drives the web view client directly with a null view, passing the redirect the provider
        // would load.
        val client = shadowOf(web.requireViewById<android.webkit.WebView>(R.id.saml_webview)).webViewClient
        // A redirect to the app's login scheme whose fragment holds error_code closes the screen
        // with a general error and stores no token.
        client.shouldOverrideUrlLoading(null, "vallelix://login/#error_code=1001")
        assertEquals(web.getString(R.string.GENERAL_ERROR_DESCRIPTION), ShadowToast.getTextOfLatestToast())
        assertTrue(web.isFinishing)
        assertNull(storage.refreshToken)
    }

    @Test
    fun `a user with one network goes straight to it and can sign out`() {
        val step = AppHost.start<SamlLoginActivity>(Intent(AppHost.app(), SamlLoginActivity::class.java))
        step.type(R.id.saml_login_username, "sara@sso.example.com")
        step.click(R.id.saml_next_button)
        val web = next<SamlWebViewActivity>()
        // Tokens are issued on the stub server, so the at and rt values in the redirect are
        // accepted. xi is given as 3600.
        val tokens = com.vallelix.host.StubRoutes.issueTokens(server, "sara@sso.example.com")
        shadowOf(web.requireViewById<android.webkit.WebView>(R.id.saml_webview)).webViewClient.shouldOverrideUrlLoading(
            null, "vallelix://login/#at=${tokens["access_token"].asString}&rt=${tokens["refresh_token"].asString}&xi=3600"
        )
        // The picker opens first. With one network, it starts MainActivity once idled, and the
        // network eid is stored.
        next<SelectNetworkActivity>()
        AppHost.idle()
        val main = next<MainActivity>()
        assertEquals("North Store", main.title)
        assertEquals("n-north", storage.networkEid)
        // Logging out from the menu leaves no valid refresh token.
        shadowOf(main).clickMenuItem(R.id.action_logout)
        assertFalse(storage.isRefreshTokenValid)
    }

    @Test
    fun `an unreachable server offers a retry`() {
        // The server is closed before the first request, so the username step fails.
        server.close()
        val step = AppHost.start<SamlLoginActivity>(Intent(AppHost.app(), SamlLoginActivity::class.java))
        step.type(R.id.saml_login_username, "anna@example.com")
        step.click(R.id.saml_next_button)
        assertTrue(step.getString(R.string.ERROR_NO_CONNECTION) in AppHost.visibleText(step))
        // The form stays visible, so the user can try again.
        assertEquals(View.VISIBLE, step.requireViewById<View>(R.id.saml_login_form_scrall).visibility)
    }

    @Test
    fun `a refused access token is refreshed once, a refused refresh signs out`() {
        val tokens = com.vallelix.host.StubRoutes.issueTokens(server, "anna@example.com")
        // The access token is one the server does not know, but the refresh token is valid. The
        // picker still loads both networks, and a new access token replaces the refused one.
        storage.storeAccessToken("expired", 3600)
        storage.storeRefreshToken(tokens["refresh_token"].asString)
        val picker = AppHost.start<SelectNetworkActivity>(SelectNetworkActivity.getStartIntent(AppHost.app(), false))
        assertEquals(2, picker.requireViewById<RecyclerView>(R.id.network_list).adapter!!.itemCount)
        assertTrue(storage.accessToken != "expired")

        // Now the refresh token is unknown too. The refresh fails, the token is dropped, and the
        // launcher is started.
        storage.storeAccessToken("expired", 3600)
        storage.storeRefreshToken("unknown")
        AppHost.start<SelectNetworkActivity>(SelectNetworkActivity.getStartIntent(AppHost.app(), false))
        assertFalse(storage.isRefreshTokenValid)
        next<com.vallelix.ui.activities.LauncherActivity>()
    }
}
