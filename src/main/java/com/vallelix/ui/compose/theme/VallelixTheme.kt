/*
 * Wraps Compose content in Material's light colours, with primary, primary variant and secondary
 * taken from the app's colour resources and every other colour left at Material's light default.
 */
package com.vallelix.ui.compose.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import nl.vallelix.spar.R

/** The app's Compose theme: Material with the app's brand colours. */
@Composable
fun VallelixTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = lightColors(
            primary = colorResource(R.color.brand),
            primaryVariant = colorResource(R.color.brand_dark),
            secondary = colorResource(R.color.accent)
        ),
        content = content
    )
}
