/*
 * Robolectric tests of what a signed-in user must pass before a network opens: terms of use, a
 * privacy statement, and the replacement of a temporary password. Each test starts from the
 * launcher through startSignedIn, lets the network picker start a precondition screen, and
 * completes that screen. It then hands the result back with receive, which the picker needs before
 * it opens MainActivity. Outcomes are checked on the screens, in local storage, and in the stub
 * server's JSON state read through member.
 */
package com.vallelix

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.vallelix.feature.legaldocuments.PrivacyStatementActivity
import com.vallelix.feature.legaldocuments.TermsOfUseAcceptanceActivity
import com.vallelix.feature.legaldocuments.TosDialogFragment
import com.vallelix.host.AppHost
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.activities.SetPasswordActivity
import com.vallelix.ui.view.customView.PasswordStrengthView
import com.vallelix.util.NetworkColors
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NetworkPreconditionsTest : AppTestBase() {

    /** Starts the app for a signed-in user: the launcher goes on to the network picker. */
    private fun startSignedIn(email: String): SelectNetworkActivity {
        signInAs(email)
        AppHost.start<Activity>(AppHost.launcherIntent())
        // Idles after taking the picker, so its start-up work, such as showing the terms dialog or
        // starting a precondition screen, has run before the test looks.
        return next<SelectNetworkActivity>().also { AppHost.idle() }
    }

    /** Hands a finished precondition screen's result to the picker that started it, as Android does. */
    private fun SelectNetworkActivity.receive(screen: Activity) {
        // The precondition screen must have finished itself before its result is handed on. A
        // screen that never calls finish fails here.
        assertTrue(screen.isFinishing)
        // Uses the screen's own start intent as the request, so the picker matches the result to
        // the request it made.
        shadowOf(this).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        AppHost.idle()
    }

    /**
     * Looks the terms dialog up by the fragment's TAG. The casts throw if the fragment is missing
     * or its dialog is not an AlertDialog.
     */
    private fun SelectNetworkActivity.termsDialog() =
        (supportFragmentManager.findFragmentByTag(TosDialogFragment.TAG) as DialogFragment).dialog as AlertDialog

    /**
     * Takes the first network whose eid matches, then its members object keyed by user eid. first
     * throws if no network matches.
     */
    private fun member(network: String, user: String): JsonObject = server.state.getAsJsonArray("networks")
        .map { it.asJsonObject }.first { it["eid"].asString == network }.getAsJsonObject("members").getAsJsonObject(user)

    @Test
    fun `accepted terms open the branded network and stay accepted`() {
        val picker = startSignedIn("bram@example.com")
        val dialog = picker.termsDialog()
        assertEquals(
            picker.getString(R.string.DIALOG_TOS_MESSAGE, "House rules", "North Store"),
            dialog.requireViewById<TextView>(R.id.messageTextView).text.toString()
        )
        // Accepting in the dialog starts the terms screen. Declining is covered in the next test.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        val terms = next<TermsOfUseAcceptanceActivity>()
        assertEquals("House rules", terms.title)
        assertTrue(AppHost.visibleText(terms).any { it.startsWith("Be kind to your colleagues") })
        terms.click(R.id.legal_document_accept_button)
        picker.receive(terms)
        assertEquals("North Store", next<MainActivity>().title)
        assertFalse(storage.isTermsPending)
        // The precondition flag must also be gone on the server, not only the local flag checked
        // above.
        assertFalse(member("n-north", "u-bram").has("pendingTermsAndConditionsPrecondition"))
        // Once the network opens, the shared NetworkColors instance carries that network's toolbar
        // colour.
        assertEquals(Color.parseColor("#2E7D32"), NetworkColors.getInstance().toolbarBgColor)
    }

    @Test
    fun `declining the terms leaves the network closed and lists the networks`() {
        val picker = startSignedIn("bram@example.com")
        picker.termsDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.idle()
        val list = next<SelectNetworkActivity>()
        assertEquals(1, list.requireViewById<RecyclerView>(R.id.network_list).adapter!!.itemCount)
        // After the list, no further screen is started and no network eid is stored, while the
        // server still marks the terms as pending.
        assertNull(AppHost.follow())
        assertNull(storage.networkEid)
        assertTrue(member("n-north", "u-bram").has("pendingTermsAndConditionsPrecondition"))
    }

    @Test
    fun `an accepted privacy statement opens the network and is kept per version`() {
        val picker = startSignedIn("anna@example.com")
        // Taps the second row, at position 1. findViewHolderForAdapterPosition gives null if that
        // row is not laid out, and the !! then throws.
        picker.requireViewById<RecyclerView>(R.id.network_list).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppHost.idle()
        val privacy = next<PrivacyStatementActivity>()
        assertEquals(picker.getString(R.string.PRIVACY_STATEMENT_TITLE, "South Store"), privacy.title)
        privacy.click(R.id.legal_document_accept_button)
        picker.receive(privacy)
        assertEquals("South Store", next<MainActivity>().title)
        // Acceptance is stored locally per statement version, here version 1.
        assertTrue(storage.isPrivacyStatementAcceptedLocally(1))
        assertFalse(member("n-south", "u-anna").has("pendingPrivacyStatementPrecondition"))
    }

    @Test
    fun `a temporary password is replaced before the network opens`() {
        val picker = startSignedIn("cato@example.com")
        val form = next<SetPasswordActivity>()
        form.type(R.id.set_password_new, "Fresh-pass-1")
        // Strength is shown as the progress bar's value, and the new password alone must reach
        // STRENGTH_STRONG.
        assertEquals(PasswordStrengthView.STRENGTH_STRONG, form.requireViewById<PasswordStrengthView>(R.id.set_password_strength).progressBar.progress)
        form.type(R.id.set_password_repeat, "Fresh-pass-2")
        form.click(R.id.set_password_button)
        assertEquals(
            form.getString(R.string.ERROR_PASSWORDS_DIFFER),
            form.requireViewById<TextInputLayout>(R.id.set_password_repeat_textinputlayout).error?.toString()
        )
        // With the repeat field corrected, the second click sends the new password and finishes
        // the form.
        form.type(R.id.set_password_repeat, "Fresh-pass-1")
        form.click(R.id.set_password_button)
        picker.receive(form)
        assertEquals("North Store", next<MainActivity>().title)
        // Relies on the signed-in user being at index 3 of the seeded users array.
        assertEquals("Fresh-pass-1", server.state.getAsJsonArray("users")[3].asJsonObject["password"].asString)
        assertFalse(member("n-north", "u-cato").has("resetTemporaryPasswordPrecondition"))
    }
}
