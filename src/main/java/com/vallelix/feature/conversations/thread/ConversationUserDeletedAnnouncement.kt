/*
 * Renders a lazy-list item that formats the given name into the user-deleted string resource and
 * shows the result as an announcement separator.
 */
package com.vallelix.feature.conversations.thread

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import nl.vallelix.spar.R

internal class ConversationUserDeletedAnnouncement(
    private val name: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        AnnouncementSeparator(
            message = stringResource(R.string.CONVERSATION_USER_DELETED, name)
        )
    }
}
