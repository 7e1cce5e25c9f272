package com.vallelix

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vallelix.feature.options.message.MessageOptionsFragment
import com.vallelix.host.AppHost
import com.vallelix.host.StubRoutes
import com.vallelix.host.StubServer
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.spar.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shared fixture: the stand-in server, the app pointed at it, and small screen helpers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * Each test gets a fresh server from startServer, so server state never carries over between
     * tests.
     */
    lateinit var server: StubServer

    @Before
    fun startServer() {
        // The server must be running before the app is pointed at it.
        server = StubServer.start()
        AppHost.pointAppAt(server)
    }

    @After
    fun stopServer() = server.close()

    /**
     * This is a getter, so every use reads the storage of whatever app AppHost holds at that
     * moment.
     */
    val storage get() = AppHost.app().appComponent.sharedStorageUtils()

    fun Activity.type(id: Int, text: String) = requireViewById<TextView>(id).setText(text)

    fun Activity.click(id: Int) {
        requireViewById<View>(id).performClick()
        AppHost.idle()
    }

    /**
     * The cast is unchecked until use: a screen of another type fails with ClassCastException at
     * the call site.
     */
    inline fun <reified T : Activity> next(): T = AppHost.follow<Activity>() as T

    /** Stores [email]'s tokens as if they had signed in. */
    fun signInAs(email: String = "anna@example.com") {
        val tokens = StubRoutes.issueTokens(server, email)
        // The tokens go straight into storage, so the app treats Anna as signed in without going
        // through the login screens.
        storage.storeAccessToken(tokens["access_token"].asString, tokens["expires_in"].asInt)
        storage.storeRefreshToken(tokens["refresh_token"].asString)
    }

    /** Anna is signed in and opens North Store in the network picker; [beforeMain] runs just before the main screen starts. */
    fun openNorthStore(beforeMain: () -> Unit = {}): MainActivity {
        signInAs()
        val picker = AppHost.start<SelectNetworkActivity>(SelectNetworkActivity.getStartIntent(AppHost.app(), false))
        // Row 0 must already be laid out, or the !! fails.
        picker.requireViewById<RecyclerView>(R.id.network_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.idle()
        // This runs after the network is picked but before next() follows on to MainActivity.
        beforeMain()
        return next()
    }

    /** Runs the main thread until [done] holds (a view not there yet counts as not done; the server answers in the background). */
    fun waitUntil(done: () -> Boolean) {
        // This makes up to 100 tries with a 5 ms sleep each, so at least 500 ms of waiting. An
        // exception thrown by done counts as not done.
        repeat(100) { if (runCatching(done).getOrDefault(false)) return; AppHost.idle(); Thread.sleep(5) }
        // This last check runs outside runCatching, so an exception from done surfaces as itself
        // and not just as "timed out".
        assertTrue("timed out", done())
    }

    fun Activity.textOf(id: Int) = requireViewById<TextView>(id).text.toString()

    /** A pull on [refresh], as the layout reports it to its listener. */
    fun pull(refresh: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Opens the options sheet of the screen's message and picks [label]. */
    fun chooseOption(screen: AppCompatActivity, label: Int) {
        shadowOf(screen).clickMenuItem(R.id.action_options)
        AppHost.idle()
        val options = screen.supportFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG)!!.requireView()
            .findViewById<ViewGroup>(R.id.optionsContainer)
        // The container fills after the sheet is shown, so wait for rows before searching them.
        waitUntil { options.childCount > 0 }
        (0 until options.childCount).map { options.getChildAt(it) as TextView }.first { it.text == screen.getString(label) }.performClick()
        AppHost.idle()
    }
}
