/*
 * Supplies toolbar, link and button colors to composables. Each getter first checks isPreviewMode:
 * in a tool preview it returns a fixed color resource and never calls NetworkColors.getInstance().
 * Otherwise it wraps that singleton's int color in a Compose Color.
 */
package com.vallelix.util.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.colorResource

import com.vallelix.util.NetworkColors

import nl.vallelix.spar.R

object NetworkColorsComposableUtils {
    @Composable
    fun getToolbarBgColor() = if (isPreviewMode()) {
        colorResource(R.color.toolbar_background_sample)
    } else {
        Color(NetworkColors.getInstance().toolbarBgColor)
    }

    @Composable
    fun getToolbarFgColor() = if (isPreviewMode()) {
        colorResource(R.color.toolbar_foreground_sample)
    } else {
        Color(NetworkColors.getInstance().toolbarFgColor)
    }

    @Composable
    fun getLinkColor() = if (isPreviewMode()) {
        colorResource(id = R.color.linkColor)
    } else {
        Color(NetworkColors.getInstance().networkLinkColor)
    }

    @Composable
    fun getButtonColor() = if (isPreviewMode()) {
        colorResource(R.color.buttonPrimary)
    } else {
        Color(NetworkColors.getInstance().networkButtonColor)
    }

    /**
     * LocalInspectionMode.current is true only while the composition renders inside an inspection
     * tool such as a preview.
     */
    @Composable
    fun isPreviewMode() = LocalInspectionMode.current
}
