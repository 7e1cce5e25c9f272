package com.vallelix

import android.view.View
import android.widget.Button
import com.vallelix.host.AppHost
import com.vallelix.host.StubServer
import com.vallelix.ui.activities.LauncherActivity
import nl.vallelix.spar.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        AppHost.pointAppAt(server)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun `the launcher shows the sign-in button and hides registration without a link`() {
        val launcher = AppHost.start<LauncherActivity>(AppHost.launcherIntent())
        val login = launcher.requireViewById<Button>(R.id.launcher_login_button)
        assertEquals(launcher.getString(R.string.LAUNCHER_LOGIN_BUTTON), login.text.toString())
        assertEquals(View.GONE, launcher.requireViewById<View>(R.id.launcher_register_button).visibility)
    }
}
