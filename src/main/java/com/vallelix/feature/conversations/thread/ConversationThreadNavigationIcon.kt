/*
 * Draws a back-arrow icon button that calls onNavigateUp when tapped. The auto-mirrored icon flips
 * in right-to-left layouts, and the button has no content description.
 */
package com.vallelix.feature.conversations.thread

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable

@Composable
internal fun ConversationThreadNavigationIcon(onNavigateUp: () -> Unit) {
    IconButton(onClick = onNavigateUp) {
        Icon(
            imageVector = Icons.AutoMirrored.Default.ArrowBack,
            contentDescription = null
        )
    }
}
