/*
 * Drives the settings screens reached from the main activity's menu under Robolectric and checks
 * each one against the settings the stub server stores. Most tests open the North Store main
 * activity, click a menu item through the activity shadow, and then act on views of the screen
 * that opens. After each action that reaches the server, a test runs AppHost.idle() before it
 * reads the stored JSON kept for the key n-north/u-anna. Failures are caused by closing the server
 * or by changing its stored data, and are then checked through the latest toast and the state of
 * the views.
 */
package com.vallelix

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.view.menu.MenuBuilder
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.SwitchCompat
import com.vallelix.feature.settings.profile.selection.PhoneIddSelectionActivity
import com.vallelix.controller.web_app.VallelixNativeAppAuthBridge
import com.vallelix.ui.activities.ExternalWebAppActivity
import com.vallelix.ui.activities.LauncherActivity
import com.vallelix.feature.settings.notification.NotificationSettingsActivity
import androidx.lifecycle.ViewModelProvider
import com.vallelix.feature.feedback.FeedbackBottomSheet
import com.vallelix.feature.feedback.FeedbackTransparentActivity
import com.vallelix.feature.integrations.role.RolesViewModel
import com.vallelix.ui.activities.SelectRoleActivity
import com.vallelix.ui.activities.selectRole
import com.vallelix.feature.settings.media.MediaSettingsActivity
import com.vallelix.feature.settings.privacy.PrivacySettingsActivity
import com.vallelix.host.AppHost
import com.vallelix.host.StubSettingsRoutes
import com.vallelix.ui.activities.MainActivity
import androidx.recyclerview.widget.RecyclerView
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTestBase() {

    /**
     * Clicks the menu item [id] through the main activity's shadow and returns next() as T; the
     * reified T is passed on so each caller names the screen it expects to open.
     */
    private inline fun <reified T : android.app.Activity> MainActivity.openSettings(id: Int): T {
        shadowOf(this).clickMenuItem(id)
        return next()
    }

    /**
     * Reads the privacy settings the stub server holds for n-north/u-anna; it is called anew after
     * each step instead of being held, so each check sees the server after the last save.
     */
    private fun privacy() = StubSettingsRoutes.settings(server).getAsJsonObject("privacySettings").getAsJsonObject("n-north/u-anna")

    @Test
    fun `media settings keep low-data mode on the device`() {
        val media = openNorthStore().openSettings<MediaSettingsActivity>(R.id.action_settings_media)
        val switch = media.requireViewById<SwitchCompat>(R.id.enableLowDataModeSwitch)
        assertFalse(switch.isChecked)
        switch.performClick()
        // The value is read from local storage and not from the stub server, which is what keeping
        // it on the device means here.
        assertTrue(storage.isLowDataModeEnabled)
    }

    @Test
    fun `privacy settings are saved on the server and shown on the next open`() {
        val privacy = openNorthStore().openSettings<PrivacySettingsActivity>(R.id.action_settings_privacy)
        assertTrue(privacy.requireViewById<SwitchCompat>(R.id.shareEmailSwitch).isChecked)
        val usage = privacy.requireViewById<SwitchCompat>(R.id.shareUsageDataSwitch)
        // The usage switch must be visible and start off, so the click below turns it on.
        assertTrue(usage.isShown && !usage.isChecked)
        usage.performClick()
        // Lets the save request finish before the server state is read.
        AppHost.idle()
        assertTrue(privacy()["shareUsageData"].asBoolean)
        // A fresh start of the screen for n-north must read the saved value back, which shows that
        // the value came from the server and not from the old view.
        val again = AppHost.start<PrivacySettingsActivity>(PrivacySettingsActivity.getStartIntent(AppHost.app(), "n-north"))
        assertTrue(again.requireViewById<SwitchCompat>(R.id.shareUsageDataSwitch).isChecked)
    }

    @Test
    fun `a failed save shows the error and puts the switch back`() {
        val privacy = openNorthStore().openSettings<PrivacySettingsActivity>(R.id.action_settings_privacy)
        val email = privacy.requireViewById<SwitchCompat>(R.id.shareEmailSwitch)
        // Closing the server makes the save fail; the email switch starts on, so the click tries
        // to turn it off.
        server.close()
        email.performClick()
        AppHost.idle()
        // After the failure the switch is back on, the toast holds the no-connection text, and the
        // server still stores true.
        assertTrue(email.isChecked)
        assertEquals(privacy.getString(R.string.ERROR_NO_CONNECTION), ShadowToast.getTextOfLatestToast())
        assertTrue(privacy()["shareEmail"].asBoolean)
    }

    @Test
    fun `the feedback sheet sends the answer and opens the survey's form`() {
        val host = openNorthStore().openSettings<FeedbackTransparentActivity>(R.id.action_feedback)
        // The feedback screen hosts the sheet under FeedbackBottomSheet.TAG; answer(true) is
        // stored below as accepted = true for the APP_SURVEY type.
        val sheet = host.supportFragmentManager.findFragmentByTag(FeedbackBottomSheet.TAG) as FeedbackBottomSheet
        sheet.answer(true)
        AppHost.idle()
        // Accepting starts a view of the survey form's address and finishes the transparent host.
        assertEquals("https://forms.vallelix.nl/app-survey", shadowOf(AppHost.app()).nextStartedActivity.dataString)
        assertTrue(host.isFinishing)
        // single() also fails the test unless exactly one answer reached the server.
        val answer = StubSettingsRoutes.settings(server).getAsJsonArray("feedbackAnswers").single().asJsonObject
        assertEquals("APP_SURVEY" to true, answer["type"].asString to answer["accepted"].asBoolean)
    }

    @Test
    fun `role selection lists the network's roles and returns the chosen one`() {
        openNorthStore()
        val picker = AppHost.start<SelectRoleActivity>(SelectRoleActivity.getStartIntent(AppHost.app()))
        // The view model is fetched with the activity as owner and its own viewModelsFactory, so
        // the instance the screen already uses is returned; the !! needs the roles to be loaded
        // once the activity has started.
        val roles = ViewModelProvider(picker, picker.viewModelsFactory)[RolesViewModel::class.java].uiState.value.roles!!
        // Each role is joined as its name and its user count text; for example, the second entry
        // is "Store manager 2 users", which roles[1] picks below.
        assertEquals(listOf("Administrator 1 user", "Store manager 2 users", "Member 5 users"), roles.map { "${it.displayName} ${it.displayNumUsers}" })
        selectRole(picker, roles[1])
        val result = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The result carries the role's id and its name under two extras; for roles[1] these are
        // r-manager and store_manager.
        assertEquals("r-manager" to "store_manager", result.resultIntent.getStringExtra("SELECT_ROLE_ACTIVITY_RESULT_KEY") to result.resultIntent.getStringExtra("SELECT_ROLE_ACTIVITY_RESULT_NAME"))
        assertTrue(picker.isFinishing)
    }

    /**
     * Returns the item view at [position] of the notification list; the !! fails the test if that
     * row has no bound view holder.
     */
    private fun NotificationSettingsActivity.row(position: Int) =
        requireViewById<RecyclerView>(R.id.notificationSettingsList).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Clicks a row and runs the main thread so the screen it opens is shown before the caller goes
     * on.
     */
    private fun NotificationSettingsActivity.open(position: Int) {
        row(position).performClick()
        AppHost.idle()
    }

    @Test
    fun `notification settings register the device and save each switch on the server`() {
        val host = openNorthStore().openSettings<NotificationSettingsActivity>(R.id.action_settings_notifications)
        // The list shows each group with its count of enabled types; for example, Events reads 2
        // of 2 on.
        assertTrue(AppHost.visibleText(host).containsAll(listOf("Posts and comments", "3 of 3 on", "Events", "2 of 2 on", "Do not disturb", "Everything")))
        // Position 1 is the Events row, as the action bar title then shows.
        host.open(1)
        assertEquals("Events", host.supportActionBar!!.title)
        host.row(0).requireViewById<SwitchCompat>(R.id.itemSettingSwitch).performClick()
        AppHost.idle()
        // The device is looked up by the id that storage last registered, so this also checks that
        // the screen registered the device with the server.
        val device = StubSettingsRoutes.settings(server).getAsJsonObject("devices").getAsJsonObject(storage.lastRegisteredDeviceId)
        // Turning off the first switch under Events stores NEW_EVENT as false.
        assertFalse(device.getAsJsonObject("device").getAsJsonObject("notificationTypes")["NEW_EVENT"].asBoolean)
        host.onBackPressed()
        AppHost.idle()
        // Back on the list, Events now reads 1 of 2 on.
        assertTrue("1 of 2 on" in AppHost.visibleText(host))
    }

    @Test
    fun `a device answer the server refuses shows the error and keeps the saved settings`() {
        val main = openNorthStore()
        val host = main.openSettings<NotificationSettingsActivity>(R.id.action_settings_notifications)
        host.open(1)
        // the server no longer knows this device as Anna's: it refuses the save, then the read
        val devices = StubSettingsRoutes.settings(server).getAsJsonObject("devices")
        devices.getAsJsonObject(storage.lastRegisteredDeviceId).addProperty("owner", "u-bram")
        host.row(0).requireViewById<SwitchCompat>(R.id.itemSettingSwitch).performClick()
        AppHost.idle()
        // The refused save gives the general error, not the no-connection text of the privacy
        // test, and the switch stays on.
        assertEquals(host.getString(R.string.GENERAL_ERROR_DESCRIPTION), ShadowToast.getTextOfLatestToast())
        assertTrue(host.row(0).requireViewById<SwitchCompat>(R.id.itemSettingSwitch).isChecked)
        host.onBackPressed()
        AppHost.idle()
        // The summary still counts both Events types as on, because nothing was saved.
        assertTrue("2 of 2 on" in AppHost.visibleText(host))
        // Clearing the toasts means the next check only sees the toast raised by reopening the
        // screen, whose read is refused as well.
        ShadowToast.reset()
        val again = main.openSettings<NotificationSettingsActivity>(R.id.action_settings_notifications)
        assertEquals(again.getString(R.string.GENERAL_ERROR_DESCRIPTION), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `do not disturb turns on and off, and its schedule is saved on the server`() {
        val host = openNorthStore().openSettings<NotificationSettingsActivity>(R.id.action_settings_notifications)
        // Position 3 opens the do-not-disturb screen.
        host.open(3)
        assertEquals(host.getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_DND_TITLE), host.supportActionBar!!.title)
        val dnd = host.requireViewById<CheckBox>(R.id.dndSettingsDndCheckbox)
        val scheduled = host.requireViewById<CheckBox>(R.id.dndScheduledCheckbox)
        // The starting state has do not disturb off and the schedule on.
        assertTrue(!dnd.isChecked && scheduled.isChecked)
        // The JSON object is held across both clicks and read again after each one, so the checks
        // rely on the stub updating this same object in place.
        val saved = StubSettingsRoutes.settings(server).getAsJsonObject("dnd").getAsJsonObject("n-north/u-anna")
        dnd.performClick()
        AppHost.idle()
        assertTrue(saved["enabled"].asBoolean && dnd.isChecked)
        scheduled.performClick()
        AppHost.idle()
        assertFalse(saved["schedule"].asBoolean)
        // Turning the schedule off hides its time fields as INVISIBLE, which keeps their space in
        // the layout.
        assertEquals(View.INVISIBLE, host.requireViewById<View>(R.id.dndSettingsScheduledTimeContainer).visibility)
    }

    @Test
    fun `the network's menu items open a web app with its bridge, the browser, or the app's own links`() {
        val main = openNorthStore()
        // Builds a fresh menu and fills it through onCreateOptionsMenu, so items can be picked by
        // title instead of by id.
        val menu = MenuBuilder(main).also { main.onCreateOptionsMenu(it) }
        // Finds the item whose title is [title] and passes it to onOptionsItemSelected; first()
        // throws if no item has that title.
        fun select(title: String) = main.onOptionsItemSelected((0 until menu.size()).map(menu::getItem).first { it.title == title })

        select("Rota")
        val app = next<ExternalWebAppActivity>()
        val web = shadowOf(app.requireViewById<WebView>(R.id.webView))
        assertEquals("https://north.vallelix.nl/apps/rota", web.lastLoadedUrl)
        // The bridge is found under the JavaScript name VallelixNativeAppAuth, which the web view
        // registers.
        val bridge = web.getJavascriptInterface("VallelixNativeAppAuth") as VallelixNativeAppAuthBridge
        assertEquals(storage.accessToken, bridge.getAccessToken())
        // After loading a page on another host the bridge gives no token, and the not-trusted
        // toast shows once the thread runs.
        app.loadUrl("https://elsewhere.example.com/")
        assertEquals(null, bridge.getAccessToken())
        AppHost.idle()
        assertEquals(app.getString(R.string.WEB_APP_NOT_TRUSTED), ShadowToast.getTextOfLatestToast())
        // a download the system can't fetch (not http or https) is refused with a notice
        web.downloadListener.onDownloadStart("blob:https://north.vallelix.nl/rota", "", "attachment; filename=\"rota.pdf\"", "application/pdf", 10)
        assertEquals(app.getString(R.string.ERROR_DOWNLOAD_FAILED), ShadowToast.getTextOfLatestToast())

        // An item with an outside address goes to the browser as a plain ACTION_VIEW.
        select("Store handbook")
        val link = shadowOf(AppHost.app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.example.com/store-handbook", link.action to link.dataString)
        // An item on the network's own host is sent back into the app through LauncherActivity,
        // with the address as its data.
        select("Welcome")
        val own = shadowOf(AppHost.app()).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name to "https://north.vallelix.nl/pages/welcome", own.component!!.className to own.dataString)
    }

    /**
     * apply returns the same MainActivity, because the contact info screen opens inside it and its
     * views and title are read from main.
     */
    private fun MainActivity.openContactInfo() = apply {
        shadowOf(this).clickMenuItem(R.id.action_settings_contact_info)
        AppHost.idle()
    }

    private fun contact() = StubSettingsRoutes.settings(server).getAsJsonObject("contacts").getAsJsonObject("n-north/u-anna")

    /**
     * Each phone is read as its calling code and number joined by a space, for example "+31
     * 612345678".
     */
    private fun phones() = contact().getAsJsonArray("telephoneNumbers").map { it.asJsonObject["iddCode"].asString + " " + it.asJsonObject["value"].asString }

    /** Types [text] into the field and leaves it, as the user does. */
    private fun EditText.enter(text: String) {
        setText(text)
        // The save runs when the field loses focus, so the listener is called directly with false
        // after the text is set.
        onFocusChangeListener.onFocusChange(this, false)
        AppHost.idle()
    }

    /**
     * Returns child [index] of the section layout [section]; each entry of a section is one child
     * view.
     */
    private fun MainActivity.entry(section: Int, index: Int) = requireViewById<ViewGroup>(section).getChildAt(index)

    @Test
    fun `contact info saves the address, phones with their calling code, and e-mails`() {
        val main = openNorthStore().openContactInfo()
        assertEquals(main.getString(R.string.SETTINGS_CONTACT_INFO_TITLE), main.supportActionBar!!.title)
        // The stored city is filled in when the screen opens.
        assertEquals("Utrecht", main.requireViewById<EditText>(R.id.cityTextInputEditText).text.toString())
        main.requireViewById<EditText>(R.id.zipCodeTextInputEditText).enter("3511 AB")
        assertEquals("3511 AB", contact().getAsJsonObject("address")["postalCode"].asString)

        // the empty entry after the saved phone takes a new one, then its calling code
        val newPhone = main.entry(R.id.phoneSectionView, 1)
        newPhone.requireViewById<EditText>(R.id.settingsInputValue).enter("20 123 4567")
        newPhone.requireViewById<Button>(R.id.telephoneInputIdd).performClick()
        // The calling-code button starts the picker for a result. The test starts that picker
        // itself from the recorded intent and hands the picker's result back to main.
        val request = shadowOf(main).nextStartedActivityForResult
        val picker = AppHost.start<PhoneIddSelectionActivity>(request.intent)
        val list = picker.requireViewById<ListView>(R.id.phoneIddList)
        // Finds Belgium by its list label; clicking it sets the picker's result.
        val belgium = (0 until list.count).first { list.getItemAtPosition(it) == "Belgium (+32)" }
        list.performItemClick(null, belgium, 0)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        AppHost.idle()
        assertEquals(listOf("+31 612345678", "+32 20 123 4567"), phones())

        // Clearing the only e-mail removes it on the server, and the section is left with one
        // child view.
        main.entry(R.id.emailSectionView, 0).requireViewById<View>(R.id.settingsInputClear).performClick()
        AppHost.idle()
        assertEquals(0, contact().getAsJsonArray("emailAddresses").size())
        assertEquals(1, main.requireViewById<ViewGroup>(R.id.emailSectionView).childCount)
    }

    @Test
    fun `an emptied contact field is dropped, and a refused save shows the error and the saved info`() {
        val main = openNorthStore().openContactInfo()
        val phone = main.entry(R.id.phoneSectionView, 0).requireViewById<EditText>(R.id.settingsInputValue)
        // Emptying the saved phone removes it from the server.
        phone.enter("")
        assertEquals(emptyList<String>(), phones())
        // Text that is not a phone number raises a toast and saves nothing; the field then shows
        // the saved state, which is now empty.
        main.entry(R.id.phoneSectionView, 0).requireViewById<EditText>(R.id.settingsInputValue).enter("call me")
        assertTrue(ShadowToast.getTextOfLatestToast() != null)
        assertEquals(emptyList<String>(), phones())
        assertEquals("", main.entry(R.id.phoneSectionView, 0).requireViewById<EditText>(R.id.settingsInputValue).text.toString())
    }
}
