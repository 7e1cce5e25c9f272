package com.vallelix.util

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Menu
import android.widget.ProgressBar
import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout

/** Paints toolbars, status bar, menus, tabs and progress bars in the current [NetworkColors]. */
object NetworkColorUtils {

    /**
     * Read on every call, not cached, so colours set after start show at the next update.
     */
    private val colors: NetworkColors
        get() = NetworkColors.getInstance()

    /** Toolbar in the network colours (background, title, navigation and overflow icons) and the status bar above it. */
    @JvmStatic
    fun updateToolbarAndStatusBarColors(activity: Activity, toolbar: Toolbar) {
        // Title, subtitle and all icons share the foreground colour; the status bar is set last,
        // from the background colour.
        val foreground = colors.toolbarFgColor
        toolbar.setBackgroundColor(colors.toolbarBgColor)
        toolbar.setTitleTextColor(foreground)
        toolbar.setSubtitleTextColor(foreground)
        setToolbarNavigationIconColor(toolbar, foreground)
        // Mutated before tinting so the tint stays on this icon and doesn't reach other users of
        // the same resource.
        tintDrawableSafely(toolbar.overflowIcon, foreground)
        setMenuIconsTint(toolbar.menu, foreground)
        setStatusBarColor(activity)
    }

    /** Collapsing header: scrims in the network colour, titles in its foreground colour. */
    @JvmStatic
    fun updateCollapsingToolbarAndStatusBarColors(activity: Activity, collapsingToolbarLayout: CollapsingToolbarLayout) {
        collapsingToolbarLayout.setContentScrimColor(colors.toolbarBgColor)
        // Same darker shade the status bar gets, so the scrim and the bar match once collapsed.
        collapsingToolbarLayout.setStatusBarScrimColor(statusBarColorFor(colors.toolbarBgColor))
        collapsingToolbarLayout.setCollapsedTitleTextColor(colors.toolbarFgColor)
        collapsingToolbarLayout.setExpandedTitleColor(colors.toolbarFgColor)
        setStatusBarColor(activity)
    }

    /** Tab strip in the toolbar colours: selected label and indicator in the foreground colour. */
    @JvmStatic
    fun updateTabLayoutColors(tabLayout: TabLayout) {
        val foreground = colors.toolbarFgColor
        tabLayout.setBackgroundColor(colors.toolbarBgColor)
        tabLayout.setTabTextColors(UiUtils.getTabTextSelectedColor(foreground), foreground)
        tabLayout.setSelectedTabIndicatorColor(foreground)
    }

    /** Status bar a shade darker than the network colour. */
    @JvmStatic
    fun setStatusBarColor(activity: Activity) {
        // For example, white 0xFFFFFFFF becomes 0xFFCCCCCC, since each channel is times 0.8.
        setStatusBarColor(activity, statusBarColorFor(colors.toolbarBgColor))
    }

    /** Status bar in [color], with dark icons on a light colour. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setStatusBarColor(activity: Activity, @ColorInt color: Int) {
        // With no window the bar is left as it is.
        val window = activity.window ?: return
        window.statusBarColor = color
        // Above 0.5 luminance the icons turn dark: white (1.0) gets dark icons, black (0.0) light
        // ones.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(color) > LIGHT_LUMINANCE
    }

    /**
     * Indeterminate and determinate progress get the toolbar background colour as a single-state
     * tint.
     */
    @JvmStatic
    fun setDefaultProgressBarColor(progressBar: ProgressBar) {
        val tint = ColorStateList.valueOf(colors.toolbarBgColor)
        progressBar.indeterminateTintList = tint
        progressBar.progressTintList = tint
    }

    /** Menu icons in the toolbar foreground colour. */
    @JvmStatic
    fun setMenuIconsTint(menu: Menu) {
        setMenuIconsTint(menu, colors.toolbarFgColor)
    }

    /**
     * Only items with an icon change; each icon is replaced by a tinted, mutated wrapper.
     */
    @JvmStatic
    fun setMenuIconsTint(menu: Menu, @ColorInt color: Int) {
        for (index in 0 until menu.size()) {
            val item = menu.getItem(index)
            item.icon?.let { icon -> item.icon = tinted(icon, color) }
        }
    }

    @JvmStatic
    fun setToolbarNavigationIconColor(toolbar: Toolbar, @ColorInt color: Int) {
        toolbar.navigationIcon?.let { icon -> toolbar.navigationIcon = tinted(icon, color) }
    }

    /** Tints [drawable] (a mutated copy of it, when it is shared) if there is one. */
    @JvmStatic
    fun tintDrawableSafely(drawable: Drawable?, @ColorInt color: Int) {
        drawable?.mutate()?.let { DrawableCompat.setTint(it, color) }
    }

    /**
     * Wrapped so the tint also works on older platform versions, and mutated so it stays on this
     * copy.
     */
    private fun tinted(drawable: Drawable, @ColorInt color: Int): Drawable =
        DrawableCompat.wrap(drawable).mutate().also { DrawableCompat.setTint(it, color) }

    /** The toolbar colour 20% towards black. */
    private fun statusBarColorFor(@ColorInt toolbarColor: Int): Int =
        ColorUtils.blendARGB(toolbarColor, Color.BLACK, 0.2f)

    /** Colours lighter than this get dark status bar icons. */
    private const val LIGHT_LUMINANCE = 0.5
}
