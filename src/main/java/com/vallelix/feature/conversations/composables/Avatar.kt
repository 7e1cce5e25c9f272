/*
 * Draws a circular image of the given size, with an optional status dot in the bottom-end corner.
 */
package com.vallelix.feature.conversations.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import nl.vallelix.spar.R

/** A round avatar (a grey disc while [url] loads or when there is none) with a presence dot in [statusColor]. */
@Composable
fun Avatar(url: String?, size: Dp, statusColor: Color?) {
    Box(modifier = Modifier.size(size)) {
        // Clipping comes before the background, so the grey disc is round too and shows wherever
        // the image is missing or still loading. Crop fills the circle without leaving gaps.
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size).clip(CircleShape).background(colorResource(R.color.grey_450))
        )
        // A null colour means no status, so no dot is drawn.
        if (statusColor != null) {
            // The dot is a quarter of the avatar plus 2dp, so a 40dp avatar gets a 12dp dot. A 1dp
            // white ring sets it off from the image.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size / 4 + 2.dp)
                    .border(1.dp, Color.White, CircleShape)
                    .background(statusColor, CircleShape)
            )
        }
    }
}
