/*
 * Draws a round 48dp button with a down-arrow icon, centred at the bottom of whatever space its
 * parent gives it. The toolbar colours are swapped: the toolbar foreground colour fills the button
 * and the toolbar background colour draws the icon. A second, argument-free composable shows the
 * same button with a click handler that does nothing.
 */
package com.vallelix.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.vallelix.R
import com.vallelix.util.compose.NetworkColorsComposableUtils

@Composable
fun ScrollToBottomButton(onClick: () -> Unit) {
    // Filling the parent lets BottomCenter place the button along its bottom edge, and the 22dp
    // padding lifts it above that edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 22.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The shadow comes before the clip in the chain, so the clip does not cut it away; size
        // 48dp on a CircleShape makes a full circle.
        Button(
            onClick = onClick,
            modifier = Modifier
                .shadow(elevation = 8.dp, shape = CircleShape)
                .clip(CircleShape)
                .size(48.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = NetworkColorsComposableUtils.getToolbarFgColor(),
                contentColor = NetworkColorsComposableUtils.getToolbarBgColor()
            )
        ) {
            // A null description gives accessibility services no label to announce for the icon.
            Icon(
                painter = painterResource(id = R.drawable.ic_arrow_down),
                contentDescription = null
            )
        }
    }
}

@Composable
fun Button() {
    // The click handler is empty, so tapping does nothing.
    ScrollToBottomButton(onClick = {})
}
