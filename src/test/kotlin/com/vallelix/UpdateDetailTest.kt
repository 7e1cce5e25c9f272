package com.vallelix

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.host.AppHost
import com.vallelix.host.StubRoutes
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class UpdateDetailTest : AppTestBase() {

    @Before
    fun signIn() {
        val tokens = StubRoutes.issueTokens(server, "anna@example.com")
        storage.storeAccessToken(tokens["access_token"].asString, tokens["expires_in"].asInt)
        storage.storeRefreshToken(tokens["refresh_token"].asString)
        val picker = AppHost.start<SelectNetworkActivity>(SelectNetworkActivity.getStartIntent(AppHost.app(), false))
        picker.requireViewById<RecyclerView>(R.id.network_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.idle()
        next<MainActivity>()
    }

    /** Runs the main thread until [done] holds (the screens load in the background). */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) { if (done()) return; AppHost.idle() }
        assertTrue("timed out", done())
    }

    private fun RecyclerView.texts(): List<String> = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    @Test
    fun recipientsListWhoTheUpdateWentTo() {
        val screen = AppHost.start<RecipientListActivity>(RecipientListActivity.getStartIntent(AppHost.app(), "n-north", "msg-1"))
        val list = screen.requireViewById<RecyclerView>(R.id.recipientsRecyclerView)
        waitFor { list.childCount > 0 }
        assertEquals(listOf("Fresh produce"), list.texts())
    }
}
