/*
 * Draws a vertical three-dot icon button that calls onOptionsClick when tapped, with no content
 * description. It is declared on RowScope, so it can only be called inside a Row.
 */
package com.vallelix.feature.conversations.thread

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConversationThreadOptionsIcon(
    onOptionsClick: () -> Unit,
) {
    IconButton(onClick = onOptionsClick) {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = null
        )
    }
}
