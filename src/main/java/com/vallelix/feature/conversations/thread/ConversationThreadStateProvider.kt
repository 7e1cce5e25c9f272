/*
 * Supplies one sample ConversationThreadState for Compose previews, built from conversation
 * fixtures with every one-shot event empty, so rendering it through handleState would trigger no
 * navigation, toast or finish.
 */
package com.vallelix.feature.conversations.thread

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.vallelix.feature.conversations.createConversation
import com.vallelix.feature.conversations.createConversations
import com.vallelix.viewmodel.rx.OneShot

internal class ConversationThreadStateProvider : PreviewParameterProvider<ConversationThreadState> {

    /**
     * A new sequence and state are built each time this property is read.
     */
    override val values: Sequence<ConversationThreadState>
        get() = sequenceOf(
            ConversationThreadState(
                conversation = createConversations().first(),
                conversationParticipants = createConversation(),
                isNextPageLoading = false,
                error = false,
                upgradeToRealConversation = OneShot.empty(),
                leaveConversation = OneShot.empty(),
                openUserProfile = OneShot.empty(),
                markAsRead = OneShot.empty(),
                openConversationSettings = OneShot.empty()
            )
        )
}
