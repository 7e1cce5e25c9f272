package com.vallelix.util

import androidx.viewpager2.widget.ViewPager2

/** Shows the next page, if there is one. */
fun ViewPager2.nextPage(smoothScroll: Boolean = true) {
    // No adapter: nothing happens.
    val count = adapter?.itemCount ?: return
    if (currentItem < count - 1) setCurrentItem(currentItem + 1, smoothScroll)
}

/** Shows the previous page, if there is one. */
fun ViewPager2.previousPage(smoothScroll: Boolean = true) {
    // At page 0 nothing happens, so no adapter check is needed.
    if (currentItem > 0) setCurrentItem(currentItem - 1, smoothScroll)
}
