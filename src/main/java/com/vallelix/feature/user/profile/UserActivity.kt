/*
 * Shows a user's profile in a two-tab pager (about and timeline), built on
 * ProfileWithTabsActivity. loadProfile fetches the user through UserService, puts the full name in
 * the collapsing toolbar and hands the user to the about fragment. That fragment may have no view
 * yet when the answer arrives, so a fragment lifecycle callback also gives it the kept user once
 * its view is created. The loading flag answers isLoading for the about fragment.
 */
package com.vallelix.feature.user.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.vallelix.api.webservice.UserService
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.ui.activities.ProfileWithTabsActivity
import com.vallelix.ui.fragments.TimelineFragment
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.vallelix.spar.R

/** A user's profile: their name in the collapsing header and the about tab (contact, birthday, address). */
class UserActivity : ProfileWithTabsActivity(), UserProfileAboutFragment.LoadingState {

    @Inject lateinit var userService: UserService

    private lateinit var userEid: String
    private var loading = false
    private var user: UserResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user eid is required: `!!` throws when the intent has none.
        userEid = intent.getStringExtra(USER_EID)!!
        // the about page may show after the profile came in: it gets it as soon as its view is there
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Registered before setContentView and initOnCreate, so it also sees fragments that
            // the pager or a restore creates. Passing false limits it to this manager's own
            // fragments, not nested ones.
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                // user stays null until a load succeeds. From then on, every newly created about
                // view gets it here.
                if (f is UserProfileAboutFragment) user?.let(f::updateUserProfile)
            }
        }, false)
        setContentView(R.layout.activity_profile_with_tabs)
        initOnCreate()
        loadProfile()
    }

    override fun setupViewPager(viewPager: ViewPager) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT brings only the visible tab to the resumed state.
        // Position 0 is the about tab; any other position is the timeline.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 2
            override fun getItem(position: Int): Fragment = if (position == 0) {
                UserProfileAboutFragment.getInstance(networkEid, intent.getStringExtra(USER_EID))
            } else {
                TimelineFragment.getUserTimelineInstance(intent.getStringExtra(USER_EID)!!)
            }
            override fun getPageTitle(position: Int): CharSequence = getString(if (position == 0) R.string.USER_PROFILE_ABOUT_TAB else R.string.MENU_ITEM_TIMELINE)
        }
    }

    override fun loadProfile() {
        // Set before the launch, so isLoading reports true for the whole fetch.
        loading = true
        aboutFragment()?.setProgressViewVisibility(true)
        lifecycleScope.launch {
            // Success and failure alike fall through to clear the flag and hide the progress view.
            // A failure goes to handleError.
            runCatching { userService.getUser(networkEid, userEid) }
                .onSuccess { user ->
                    this@UserActivity.user = user
                    collapsingToolbarLayout.title = user.fullName
                    aboutFragment()?.updateUserProfile(user)
                }
                .onFailure(::handleError)
            loading = false
            aboutFragment()?.setProgressViewVisibility(false)
        }
    }

    /**
     * Picks the about fragment only while it has a view, so progress and profile updates skip it
     * until the pager creates its view, and again once that view is gone.
     */
    private fun aboutFragment(): UserProfileAboutFragment? =
        supportFragmentManager.fragments.filterIsInstance<UserProfileAboutFragment>().firstOrNull { it.view != null }

    override fun isLoading(): Boolean = loading

    companion object {
        private const val USER_EID = "USER_EID"

        /**
         * Puts the network eid under the literal key "NETWORK_EID" and the user eid under
         * USER_EID, which onCreate requires.
         */
        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, userEid: String): Intent =
            Intent(context, UserActivity::class.java)
                .putExtra("NETWORK_EID", networkEid)
                .putExtra(USER_EID, userEid)
    }
}
