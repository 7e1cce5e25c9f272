package com.vallelix

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.vallelix.host.AppHost
import com.vallelix.host.StubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shared fixture: the stand-in server, the app pointed at it, and small screen helpers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
        AppHost.pointAppAt(server)
    }

    @After
    fun stopServer() = server.close()

    val storage get() = AppHost.app().appComponent.sharedStorageUtils()

    fun Activity.type(id: Int, text: String) = requireViewById<TextView>(id).setText(text)

    fun Activity.click(id: Int) {
        requireViewById<View>(id).performClick()
        AppHost.idle()
    }

    inline fun <reified T : Activity> next(): T = AppHost.follow<Activity>() as T
}
