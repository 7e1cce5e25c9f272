/*
 * Shows an event's audience in four tabs, one for each RSVP status. Each tab holds a
 * UserListFragment filtered by that status, and each tab title pairs a status label with a count.
 * The counts start from the intent extras that getIntent writes. onRefresh replaces one count and
 * notifies the adapter, which lets the tabs rebuild their titles. onCreate needs the network and
 * event ids in the intent, so callers should build the intent with getIntent.
 */
package com.vallelix.feature.event.audience

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.vallelix.feature.user.list.UserListFragment
import com.vallelix.module.data.model.api.response.MessageResponse.RsvpStatus
import com.vallelix.ui.fragments.ViewPagerAdapter
import com.vallelix.util.NetworkColorUtils
import nl.vallelix.spar.R

/**
 * This activity is used to show the audience of an events screen. (Aka People who are tagged as
 * attending, maybe attending, not attending or haven't responded to the event)
 * <p/>
 * Required Intent Extras:
 * <ul>
 * <li>NETWORK_EID</li>
 * <li>MESSAGE_EID</li>
 * </ul>
 */
class EventAudienceActivity : AppCompatActivity(), ViewPagerAdapter.ViewPagerDelegate,
    OnAudienceRefreshListener {
    lateinit var networkEid: String

    lateinit var eventEid: String

    lateinit var tabLayout: TabLayout

    lateinit var viewPager: ViewPager

    lateinit var adapter: ViewPagerAdapter

    private var attendingCount: Int = 0
    private var maybeCount: Int = 0
    private var declinedCount: Int = 0
    private var notRespondedCount: Int = 0
    private var isFutureEvent: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireNotNull throws IllegalArgumentException when an id extra is absent, so the screen
        // cannot open without both ids.
        networkEid = requireNotNull(intent.getStringExtra("NETWORK_EID"))
        eventEid = requireNotNull(intent.getStringExtra("MESSAGE_EID"))
        // A missing count extra defaults to 0, which shows up as a zero in the tab title.
        attendingCount = intent.getIntExtra("attending_count", 0)
        maybeCount = intent.getIntExtra("maybe_count", 0)
        declinedCount = intent.getIntExtra("declined_count", 0)
        notRespondedCount = intent.getIntExtra("not_responded_count", 0)
        isFutureEvent = intent.getBooleanExtra("is_future_event", false)

        setContentView(R.layout.activity_event_audience)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)

        tabLayout = findViewById(R.id.audience_tab_layout)
        viewPager = findViewById(R.id.audience_pager)

        NetworkColorUtils.updateTabLayoutColors(tabLayout)

        // The adapter calls back into this activity through createFragment, getName and count to
        // build its pages.
        adapter = ViewPagerAdapter(supportFragmentManager, this)
        viewPager.adapter = adapter

        // Passing true for autoRefresh makes the tabs re-read their titles when the adapter
        // changes, which is how onRefresh updates the counts.
        tabLayout.setupWithViewPager(viewPager, true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The toolbar's up arrow closes the activity instead of navigating up a parent stack.
        if (id == android.R.id.home) {
            finish()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Maps each page index to an RSVP filter; index 3, and any index beyond the named pages, falls
     * through to UNSPECIFIED.
     */
    override fun createFragment(position: Int): Fragment =
        UserListFragment.getAudienceMembersInstance(networkEid, eventEid, when (position) {
                ATTENDING_PAGE -> RsvpStatus.YES
                MAYBE_PAGE -> RsvpStatus.MAYBE
                DECLINED_PAGE -> RsvpStatus.NO
                else -> RsvpStatus.UNSPECIFIED
            }
        )

    /**
     * Titles are formatted as label plus count. The attending and declined labels change wording
     * for future versus past events; for example, page 0 of a past event with attendingCount 5
     * uses the past-tense label and 5.
     */
    override fun getName(position: Int): String {
        return when(position) {
            ATTENDING_PAGE -> getString(R.string.TITLE_WITH_COUNT,
                getString(
                    if (isFutureEvent) R.string.EVENT_ATTENDING_STATUS_FUTURE
                    else R.string.EVENT_ATTENDING_STATUS_PAST), attendingCount
            )
            MAYBE_PAGE -> getString(R.string.TITLE_WITH_COUNT,
                getString(R.string.EVENT_FILTER_PRESENCE_MAYBE), maybeCount
            )
            DECLINED_PAGE -> getString(R.string.TITLE_WITH_COUNT,
                getString(
                    if (isFutureEvent) R.string.EVENT_DECLINED_STATUS_FUTURE
                    else R.string.EVENT_DECLINED_STATUS_PAST), declinedCount
            )
            else -> getString(R.string.TITLE_WITH_COUNT,
                getString(R.string.EVENT_FILTER_PRESENCE_NO_RESPONSE), notRespondedCount
            )
        }
    }

    /**
     * Fixed at four pages, matching the branches in createFragment and getName.
     */
    override val count: Int
        get() = PAGE_COUNT

    /**
     * The attendingCount parameter holds the count for whichever filter is given. For example,
     * onRefresh(NO, 3) sets declinedCount to 3.
     */
    override fun onRefresh(rsvpFilter: RsvpStatus, attendingCount: Int) {
        when (rsvpFilter) {
            RsvpStatus.YES -> this.attendingCount = attendingCount
            RsvpStatus.NO -> this.declinedCount = attendingCount
            RsvpStatus.MAYBE -> this.maybeCount = attendingCount
            // Any other status changes no count but still notifies the adapter.
            RsvpStatus.UNSPECIFIED -> this.notRespondedCount = attendingCount
            else -> Unit
        }

        adapter.notifyDataSetChanged()
    }

    companion object {
        // The page ordering will be Attending, Maybe, Not attending, Not responded.
        private const val ATTENDING_PAGE = 0

        private const val MAYBE_PAGE = 1

        private const val DECLINED_PAGE = 2

        /**
         * Only three page indexes are named; the fourth page, index 3, is the not-responded page
         * reached through the else branches.
         */
        private const val PAGE_COUNT = 4

        /**
         * Writes exactly the extra keys that onCreate reads; isFutureEvent defaults to false,
         * which selects the past-tense labels.
         */
        fun getIntent(context: Context, networkEid: String, eventEid: String,
                      attendingCount: Int, maybeCount: Int, declinedCount: Int, notRespondedCount: Int,
                      isFutureEvent: Boolean = false
        ): Intent = Intent(context, EventAudienceActivity::class.java)
            .putExtra("NETWORK_EID", networkEid)
            .putExtra("MESSAGE_EID", eventEid)
            .putExtra("attending_count", attendingCount)
            .putExtra("maybe_count", maybeCount)
            .putExtra("declined_count", declinedCount)
            .putExtra("not_responded_count", notRespondedCount)
            .putExtra("is_future_event", isFutureEvent)
    }
}
