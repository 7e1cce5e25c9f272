package com.vallelix

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.host.AppHost
import com.vallelix.host.StubRoutes
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.OrganizationActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.models.GroupItemUiModel
import nl.vallelix.spar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PeopleGroupsTest : AppTestBase() {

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

    private fun waitFor(done: () -> Boolean) {
        repeat(100) { if (done()) return; AppHost.idle() }
        assertTrue("timed out", done())
    }

    /** The names in a list of groups once it has [count] rows. */
    private fun RecyclerView.names(count: Int): List<String> {
        waitFor { adapter!!.itemCount == count }
        return (0 until count).map { findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textMainText).text.toString() }
    }

    @Test
    fun `a business unit's admin sees all its local departments`() {
        val region = GroupItemUiModel("g-region-north", "Region North", null, "admin", "business_unit", true)
        val screen = AppHost.start<OrganizationActivity>(OrganizationActivity.getStartIntent(AppHost.app(), "n-north", region))
        assertEquals("Region North", screen.supportActionBar!!.title)
        assertEquals(listOf("North bakery", "North tills"), screen.requireViewById<RecyclerView>(R.id.groupsList).names(2))
    }
}
