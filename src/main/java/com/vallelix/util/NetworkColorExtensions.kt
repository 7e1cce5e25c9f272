/*
 * Kotlin receiver-style forms that forward unchanged to NetworkColorUtils; only the
 * collapsing-toolbar call takes its colours from the shared NetworkColors.
 */
package com.vallelix.util

import android.app.Activity
import android.view.Menu
import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout

/** Kotlin forms of [NetworkColorUtils] calls. */
fun Menu.setMenuIconsTint(@ColorInt color: Int) = NetworkColorUtils.setMenuIconsTint(this, color)

/**
 * Toolbars without a navigation icon stay unchanged; the icon is tinted on a mutated wrapper.
 */
fun Toolbar.setToolbarNavigationIconColor(@ColorInt color: Int) =
    NetworkColorUtils.setToolbarNavigationIconColor(this, color)

fun updateCollapsingToolbarAndStatusBarColors(activity: Activity, collapsingToolbarLayout: CollapsingToolbarLayout) =
    NetworkColorUtils.updateCollapsingToolbarAndStatusBarColors(activity, collapsingToolbarLayout)
