/*
 * Lays out the conversation thread inside a ConstraintLayout scope. At the top are an optional
 * do-not-disturb banner and a deleted-user banner; below them sit the message list, then a
 * divider, then the composer at the bottom, with a scroll-to-bottom button floating above the
 * composer. Each composition records the scope's helpers hash, resets the scope and rebuilds every
 * reference and constraint. It then compares the hash and calls onHelpersChanged only when it
 * differs. Visibility comes from dndUserName, state.conversation and isScrollButtonVisible, and
 * the scroll button animates lazyListState on coroutineScope.
 */
package com.vallelix.feature.conversations.thread

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.vallelix.ui.compose.ScrollToBottomButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.vallelix.spar.R

internal class ConversationThreadConstraintContent(
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val dndUserName: MutableState<String?>,
    private val state: ConversationThreadState,
    private val lazyListState: LazyListState,
    private val deletedUserName: String?,
    private val onAttachmentClick: (DownloadType) -> Unit,
    private val onUriClick: (DownloadType) -> Unit,
    private val isScrollButtonVisible: MutableState<Boolean>,
    private val networkEid: String,
    private val coroutineScope: CoroutineScope,
) {

    @Composable
    operator fun invoke() {
        // Captured before reset and rebuilding so the hash produced by this pass's constraints can
        // be compared against it at the end.
        val currentHelpersHashCode = scope.helpersHashCode

        // Clears the scope's earlier references and helpers so this pass creates them afresh.
        scope.reset()

        with(scope) {
            val (banner, deletedBanner, messagesList, divider, composer, scrollButton) = createRefs()
            // True only when a name is set, the conversation exists and the other user is not
            // deleted. Example: name set and other user deleted gives false, so this banner never
            // shows together with the deleted banner, which is also linked to the parent top.
            val showDndBanner = dndUserName.value != null && state.conversation != null && !state.conversation?.isOtherUserDeleted!!

            AnimatedVisibility(
                visible = showDndBanner,
                modifier = Modifier
                    .constrainAs(banner) {
                        top.linkTo(parent.top)
                    }
                    .zIndex(1f)
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.banner_dnd_background_color)),
                enter = fadeIn(initialAlpha = 0f),
                exit = fadeOut(targetAlpha = 0f)
            ) {
                ConversationThreadDndBanner(dndUserName)
            }
            // The == true comparison treats a null conversation as not deleted, so no deleted
            // banner is drawn.
            if (state.conversation?.isOtherUserDeleted == true) {
                Box(
                    modifier = Modifier
                        .constrainAs(deletedBanner) {
                            top.linkTo(parent.top)
                        }
                        .zIndex(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    UserDeletedBanner()
                }
            }
            // Fills the parent but runs from the parent top down to the divider, with 26dp of
            // bottom padding. A null conversation makes isOneOnOne false.
            MessagesContent(
                modifier = Modifier
                    .fillMaxSize()
                    .constrainAs(messagesList) {
                        top.linkTo(parent.top)
                        bottom.linkTo(divider.top)
                    }
                    .padding(bottom = 26.dp),
                lazyListState = lazyListState,
                messages = state.messages,
                isOneOnOne = state.conversation?.isOneOnOne ?: false,
                deletedUserName = deletedUserName,
                onAttachmentClick = onAttachmentClick,
                onUriClick = onUriClick
            )
            // Linked to the composer's top, so the list, divider and composer chain from top to
            // bottom.
            Divider(
                modifier = Modifier
                    .fillMaxWidth()
                    .constrainAs(divider) {
                        bottom.linkTo(composer.top)
                    },
                color = colorResource(id = R.color.message_lines_color),
                thickness = .5.dp
            )
            // Anchored to the composer's top and the parent end, so it overlaps the lower-right
            // corner of the list.
            AnimatedVisibility(
                modifier = Modifier.constrainAs(scrollButton) {
                    bottom.linkTo(composer.top)
                    end.linkTo(parent.end)
                },
                visible = isScrollButtonVisible.value,
                enter = fadeIn(initialAlpha = 0f),
                exit = fadeOut(targetAlpha = 0f)
            ) {
                // animateScrollToItem suspends, so it is launched on coroutineScope; the target is
                // always item 0.
                ScrollToBottomButton { coroutineScope.launch { lazyListState.animateScrollToItem(0) } }
            }
            MessageComposer(
                modifier = Modifier
                    .fillMaxWidth()
                    .constrainAs(composer) {
                        bottom.linkTo(parent.bottom)
                    },
                networkEid = networkEid,
                conversation = state.conversation
            )
        }

        // Fires only when building the constraints changed the helpers hash; an unchanged hash
        // makes no callback.
        if (scope.helpersHashCode != currentHelpersHashCode) {
            onHelpersChanged()
        }
    }
}
