package com.vallelix.ui.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/** Pages of a tabbed screen: [delegate] says how many, makes each page's fragment and names its tab. */
class ViewPagerAdapter(
    fragmentManager: FragmentManager,
    private val delegate: ViewPagerDelegate,
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Positions run from 0 to count - 1. createFragment should return a new fragment on each call,
     * because the pager adds and restores pages itself.
     */
    interface ViewPagerDelegate {
        val count: Int

        fun createFragment(position: Int): Fragment

        fun getName(position: Int): String
    }

    override fun getCount() = delegate.count

    /**
     * Only the page on screen is resumed; the others wait at STARTED because of the behaviour flag
     * passed above.
     */
    override fun getItem(position: Int) = delegate.createFragment(position)

    override fun getPageTitle(position: Int): CharSequence = delegate.getName(position)
}
