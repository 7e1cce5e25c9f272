/*
 * Renders a conversation thread screen in Jetpack Compose: a toolbar with avatar and title, a
 * reversed message list anchored to the bottom, status banners, and an embedded message-composer
 * fragment. ConversationThread reads a ConversationThreadState and handles paging, the
 * do-not-disturb line and the deleted-user cues. ScrollButtonEffects keeps a shared LazyListState
 * and a visibility flag in step with arriving messages. The list and the floating button share
 * that LazyListState, so scrolling to index 0 from either place lands on the bottom item. The
 * composer is an Android view binding whose hosted fragment receives arguments that
 * getFragmentArguments builds from the current conversation.
 */
package com.vallelix.feature.conversations.thread

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidViewBinding
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.shouldLoadMore
import com.vallelix.feature.conversations.composables.Avatar
import com.vallelix.feature.conversations.list.ConversationUiModel
import com.vallelix.ui.compose.theme.VallelixTheme
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.util.compose.NetworkColorsComposableUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ContainerComposeMessageBinding

/**
 * All shown data comes from state and every user action leaves through a callback. Only the scroll
 * position, the button visibility and the delayed DND name are held locally.
 */
@Composable
fun ConversationThread(
    state: ConversationThreadState,
    networkEid: String,
    onNavigateUp: () -> Unit,
    onAttachmentClick: (AttachmentUiModel) -> Unit,
    onUriClick: (Uri) -> Unit,
    onLoadMore: (String) -> Unit,
    onOptionsClick: () -> Unit,
    onTitleClick: () -> Unit
) {
    val lazyListState = rememberLazyListState()
    // Written by ScrollButtonEffects and read below to decide whether the floating scroll button
    // is composed at all.
    val isScrollButtonVisible = remember { mutableStateOf(false) }
    // Scope tied to this composition, used to run the scroll animation from the button's click
    // handler, which is not a composable context.
    val coroutineScope = rememberCoroutineScope()

    ScrollButtonEffects(state, lazyListState, isScrollButtonVisible)

    // Keyed on isLoading and hasMore so the derivedStateOf is rebuilt with their current values.
    // Without the keys, the lambda would keep the values captured on first composition and would
    // only react to scroll changes.
    val loadMore by remember(
        state.isLoading,
        state.hasMore
    ) {
        derivedStateOf {
            lazyListState.shouldLoadMore(isLoading = state.isLoading, hasMore = state.hasMore)
        }
    }

    // True only while loading with no messages yet. For example, isLoading=true with an empty list
    // shows the full-screen loader, but isLoading=true with 20 messages keeps the list on screen
    // while paging runs behind it.
    val isFirstLoad by remember(state.isLoading, state.messages.isEmpty()) {
        derivedStateOf {
            state.isLoading && state.messages.isEmpty()
        }
    }

    // Restarts whenever loadMore changes, and requests a page only on the change to true. It is
    // skipped while conversation is null, because there is no eid to pass.
    LaunchedEffect(loadMore) {
        if (loadMore) {
            state.conversation?.eid?.let { onLoadMore(it) }
        }
    }

    // Holds the name shown in the do-not-disturb line, and null means no line. Because it is
    // remembered, it also records whether a name is already on screen, which decides the delay
    // below.
    val shouldShowDNDMessage = remember { mutableStateOf<String?>(null) }

    val isDndEnabled = state.conversation?.isDndEnabled
    val otherUserDisplayName = state.conversation?.otherUserDisplayName
    // Keyed on both values read inside, so a change to either reruns the effect and cancels any
    // delay still pending.
    LaunchedEffect(isDndEnabled, otherUserDisplayName) {
        if (state.conversation?.isDndEnabled == true && state.conversation?.otherUserDisplayName != null) {
            // Delay only the first time a name is shown
            if (shouldShowDNDMessage.value == null) delay(500)
            // If the name changes while DND stays on, the new name replaces the old one at once,
            // because the state is already non-null.
            shouldShowDNDMessage.value = state.conversation?.otherUserDisplayName
        } else {
            // Resetting to null means the 500 ms delay applies again the next time DND turns on.
            shouldShowDNDMessage.value = null
        }
    }

    // Non-null only for a deleted other user whose name is known. It drives both the announcement
    // list item and the banner, while the composer checks isOtherUserDeleted on its own.
    val deletedUserName = if (state.conversation?.isOtherUserDeleted == true) {
        otherUserDisplayName
    } else {
        null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    ToolbarTitle(state, onTitleClick)
                },
                navigationIcon = { ConversationThreadNavigationIcon(onNavigateUp) },
                actions = { ConversationThreadOptionsIcon(onOptionsClick) },
                backgroundColor = NetworkColorsComposableUtils.getToolbarBgColor(),
                elevation = 4.dp
            )
        }
    ) { innerPadding ->
        if (isFirstLoad) {
            LoadingContent()
        } else {
            ConstraintLayout(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // The scroll button is positioned relative to the bottom column, not to the list.
                val (messagesRef, bottomRef, scrollButtonRef) = createRefs()
                MessagesContent(
                    modifier = Modifier.constrainAs(messagesRef) {
                        top.linkTo(parent.top)
                        bottom.linkTo(bottomRef.top)
                        // fillToConstraints makes the list take exactly the space between the top
                        // and the bottom column. When the DND line or the banner appears, the
                        // column grows and the list shrinks instead of being overlapped.
                        height = Dimension.fillToConstraints
                    },
                    lazyListState = lazyListState,
                    messages = state.messages,
                    isOneOnOne = state.conversation?.isOneOnOne == true,
                    deletedUserName = deletedUserName,
                    onAttachmentClick = onAttachmentClick,
                    onUriClick = onUriClick
                )
                Column(
                    modifier = Modifier.constrainAs(bottomRef) {
                        bottom.linkTo(parent.bottom)
                    }
                ) {
                    shouldShowDNDMessage.value?.let { dndUserName ->
                        Text(text = stringResource(R.string.USER_IS_DO_NOT_DISTURB, dndUserName))
                    }
                    if (deletedUserName != null) {
                        UserDeletedBanner()
                    }
                    MessageComposer(
                        modifier = Modifier.fillMaxWidth(),
                        networkEid = networkEid,
                        conversation = state.conversation
                    )
                }
                if (isScrollButtonVisible.value) {
                    // Index 0 is the item drawn at the bottom of the reversed list, so a click
                    // animates back to the bottom.
                    FloatingActionButton(
                        onClick = {
                            coroutineScope.launch { lazyListState.animateScrollToItem(0) }
                        },
                        modifier = Modifier.constrainAs(scrollButtonRef) {
                            end.linkTo(parent.end, margin = 16.dp)
                            // Linked to the column's top, so the button floats 16 dp above the
                            // composer and moves up when banners are added.
                            bottom.linkTo(bottomRef.top, margin = 16.dp)
                        }
                    ) {
                        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
                    }
                }
            }
        }
    }
}

/**
 * Warning block with a bold title and body text, padded 20 dp, closed along its bottom by a 1 dp
 * divider in the warning border colour.
 */
@Composable
internal fun UserDeletedBanner() {
    Column(
        modifier = Modifier.background(
            colorResource(id = R.color.warning_banner_background)
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.CONVERSATION_DELETED_USER_TITLE),
                style = TextStyle(
                    color = colorResource(R.color.warning_banner_text),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = stringResource(R.string.CONVERSATION_DELETED_USER_BANNER),
                style = TextStyle(
                    color = colorResource(R.color.warning_banner_text),
                    fontSize = 16.sp
                )
            )
        }
        Divider(
            modifier = Modifier
                .height(1.dp)
                .fillMaxWidth(),
            color = colorResource(R.color.warning_banner_border),
        )
    }
}

@Composable
private fun ToolbarTitle(state: ConversationThreadState, onTitleClick: () -> Unit) {
    // The whole row is one click target, so a tap on either the avatar or the text calls
    // onTitleClick.
    Row(
        modifier = Modifier
            .offset(x = (-16).dp)
            .fillMaxWidth()
            .clickable { onTitleClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val avatarUrl = state.conversation?.avatarUrl

        Avatar(
            avatarUrl,
            size = dimensionResource(R.dimen.toolbar_profile_image_size),
            statusColor = state.conversation?.statusColor?.let { colorResource(it) }
        )
        Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.grid_8)))
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // A null conversation gives an empty title rather than removing the Text, so the
            // layout keeps its shape.
            Text(
                text = state.conversation?.title ?: "",
                color = NetworkColorsComposableUtils.getToolbarFgColor(),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            val statusText = state.conversation?.statusText
            // Null and empty status text are treated alike, and the subtitle is dropped, leaving
            // the title centred alone.
            if (!statusText.isNullOrEmpty()) {
                Text(
                    text = state.conversation?.statusText ?: "",
                    color = NetworkColorsComposableUtils.getToolbarFgColor(),
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun LoadingContent() {
    // Text and progress bar are centred as a group with grid_8 between them. The bar takes the
    // toolbar background colour.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(dimensionResource(R.dimen.grid_16)),
        verticalArrangement = Arrangement.spacedBy(
            dimensionResource(R.dimen.grid_8),
            Alignment.CenterVertically
        ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(R.string.GENERAL_LOADING),
            color = colorResource(R.color.black_text),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = NetworkColorsComposableUtils.getToolbarBgColor()
        )
    }
}

@Composable
private fun ScrollButtonEffects(
    state: ConversationThreadState,
    lazyListState: LazyListState,
    isScrollButtonVisible: MutableState<Boolean>
) {
    // Needs no keys because lazyListState is the same remembered instance for the life of the
    // screen. With reverseLayout, this is true when the bottom item is the first visible one.
    val isScrolledToBottom = remember {
        derivedStateOf {
            lazyListState.firstVisibleItemIndex == 0
        }
    }

    // Runs during composition. Reading the derived value recomposes this function when the user
    // scrolls back to the bottom, which hides the button without a click.
    if (isScrolledToBottom.value) {
        isScrollButtonVisible.value = false
    }

    val firstMessageEid = state.messages.firstOrNull()?.eid
    // Keyed on the eid of the bottom message. It runs on first composition and whenever a
    // different message takes position 0; adding items after the first leaves the key unchanged.
    LaunchedEffect(firstMessageEid) {
        // A new first message while the user is scrolled up shows the button, while at the bottom
        // it stays hidden.
        isScrollButtonVisible.value = !isScrolledToBottom.value
        // Follows the new message only when already at the bottom and no scroll is in progress, so
        // a user reading history is not pulled away.
        if (isScrolledToBottom.value && !lazyListState.isScrollInProgress) {
            lazyListState.animateScrollToItem(0)
        }
    }
}

@Composable
internal fun MessagesContent(
    modifier: Modifier,
    lazyListState: LazyListState,
    messages: List<ConversationMessageUiModel>,
    isOneOnOne: Boolean,
    deletedUserName: String?,
    onAttachmentClick: (AttachmentUiModel) -> Unit,
    onUriClick: (Uri) -> Unit,
) {
    // reverseLayout draws item 0 at the bottom and stacks later items upward. messages[0]
    // therefore sits just above the composer, and the list opens scrolled to the bottom.
    LazyColumn(
        modifier = modifier,
        state = lazyListState,
        contentPadding = PaddingValues(
            horizontal = dimensionResource(R.dimen.grid_16),
            vertical = dimensionResource(R.dimen.grid_8)
        ),
        reverseLayout = true
    ) {
        // Emitted before the messages, so when present it takes index 0 below every message, and
        // ScrollButtonEffects then treats it as the bottom item.
        if (deletedUserName != null) {
            item(key = "deletedUser") { with(ConversationUserDeletedAnnouncement(deletedUserName)) { invoke() } }
        }
        // Keys must be unique across the whole list, including "deletedUser", because Compose
        // throws on duplicate keys. Stable keys also keep the scroll position on the same message
        // when items are inserted around it.
        items(
            messages,
            key = { message -> message.messageKey }
        ) { message ->
            ConversationMessage(
                message,
                isOneOnOne,
                onAttachmentClick,
                onUriClick,
            )
        }
    }
}

@Composable
internal fun MessageComposer(
    modifier: Modifier,
    networkEid: String,
    conversation: ConversationUiModel?
) {
    // When isPreviewMode reports true, nothing is emitted, so previews render without inflating
    // the binding.
    if (NetworkColorsComposableUtils.isPreviewMode()) {
        return
    }
    // The update block runs after inflation and again on every recomposition, so visibility and
    // fragment arguments track the current conversation.
    AndroidViewBinding(factory = ContainerComposeMessageBinding::inflate, modifier = modifier) {
        val composeMessageFragment = fragmentContainerView.getFragment<ComposeCommentFragment>()
        val model = conversation

        if (model == null || model.isOtherUserDeleted) {
            // view is null until the fragment has created it, and in that case the visibility
            // change is skipped for this pass.
            composeMessageFragment.view?.let { ViewUtils.setVisible(it, false) }
        } else {
            // Arguments are set on every update pass, not only the first one.
            composeMessageFragment.setArgumentsAfterViewCreated(getFragmentArguments(model, networkEid))
            composeMessageFragment.view?.let { ViewUtils.setVisible(it, true) }
        }
    }
}

private fun getFragmentArguments(
    model: ConversationUiModel,
    networkEid: String
): ComposeCommentFragment.Arguments {
    // One-on-one chats require otherUserEid, and a null value throws NullPointerException here. A
    // new local chat carries the network and the other user but no conversation eid, an existing
    // one adds the conversation eid, and a group chat carries only the network and the
    // conversation eid.
    return if (model.isOneOnOne) {
        val otherUserEid = model.otherUserEid!!
        if (model.isNewLocalConversation) {
            ComposeCommentFragment.Arguments.OneOnOneNewChat(
                networkEid,
                model.otherUserEid
            )
        } else {
            ComposeCommentFragment.Arguments.OneOnOneChat(
                networkEid,
                model.eid,
                otherUserEid
            )
        }
    } else {
        ComposeCommentFragment.Arguments.GroupChat(networkEid, model.eid)
    }
}

/**
 * Renders the screen once per state from ConversationThreadStateProvider, with an empty networkEid
 * and no-op callbacks.
 */
@Preview
@Composable
private fun ConversationThreadPreview(
    @PreviewParameter(ConversationThreadStateProvider::class)
    state: ConversationThreadState
) {
    VallelixTheme {
        ConversationThread(
            state,
            "",
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }
}
