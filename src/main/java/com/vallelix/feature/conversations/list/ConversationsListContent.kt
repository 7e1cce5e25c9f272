/*
 * Connects the conversations fragment to Compose. It fetches the list view model with the
 * fragment's factory and mirrors its LiveData into Compose state. It then draws the rows, asks for
 * the next page when the list nears its end, and starts the thread activity when a row is tapped.
 */
package com.vallelix.feature.conversations.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import com.vallelix.extensions.shouldLoadMore
import com.vallelix.feature.conversations.composables.Avatar
import com.vallelix.feature.conversations.thread.ConversationThreadActivity
import nl.vallelix.spar.R

/** The fragment's list: its view model's state, rows opening their thread, the next page near the end. */
@Composable
fun ConversationsListContent(fragment: ConversationsListFragment) {
    // Keyed on the fragment, so the lookup runs once per fragment; the provider hands back the
    // same fragment-scoped instance each time.
    val viewModel = remember(fragment) {
        ViewModelProvider(fragment, fragment.viewModelsFactory)[ConversationsListViewModel::class.java]
    }
    // A local copy of the latest emission. Each assignment from the observer triggers a
    // recomposition.
    var state by remember { mutableStateOf(ConversationsListState()) }
    // The observer is tied to the fragment's view lifecycle, so LiveData drops it once that view
    // is destroyed; this is why onDispose has nothing to remove.
    DisposableEffect(viewModel) {
        viewModel.observeUiState(fragment.viewLifecycleOwner) { state = it }
        onDispose { }
    }
    // Turns a row into a thread intent and starts it.
    val open: (ConversationUiModel) -> Unit = { model ->
        val context = fragment.requireContext()
        val intent = if (model.isNewLocalConversation) {
            // A local conversation has no server eid yet, so it is opened by the other user's eid.
            // If that eid is null, no intent is built and the tap does nothing.
            model.otherUserEid?.let { ConversationThreadActivity.getConversationWithUsersIntent(context, listOf(it)) }
        } else {
            ConversationThreadActivity.getExistingConversationIntent(context, model.eid)
        }
        intent?.let { fragment.startActivity(it) }
    }
    // Both callbacks get the same lambda, so one-on-one and group rows open the same way.
    ConversationsList(
        state = state,
        onConversationClick = open,
        onConversationGroupChildClick = open,
        onLoadMore = viewModel::loadMore
    )
}

/** The rows; a group conversation's row goes to [onConversationGroupChildClick], a one-on-one's to [onConversationClick]. */
@Composable
fun ConversationsList(
    state: ConversationsListState,
    onConversationClick: (ConversationUiModel) -> Unit,
    onConversationGroupChildClick: (ConversationUiModel) -> Unit,
    onLoadMore: () -> Unit
) {
    val listState = rememberLazyListState()
    // The derived state reads the scroll position, so it updates as the user scrolls. isLoading
    // and hasMore are plain values, so they are remember keys; a change to either rebuilds the
    // derived state.
    val loadMore by remember(state.isLoading, state.hasMore) {
        derivedStateOf { listState.shouldLoadMore(isLoading = state.isLoading, hasMore = state.hasMore) }
    }
    // The effect restarts only when loadMore changes, and it calls onLoadMore only when that value
    // turns true. A single crossing of the threshold therefore asks for one page, not one per
    // frame.
    LaunchedEffect(loadMore) {
        if (loadMore) onLoadMore()
    }
    Column(modifier = Modifier.fillMaxSize()) {
        if (state.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // The empty text appears only when nothing is loading. The error flag picks the general
        // error text over the "no conversations" text.
        if (state.conversations.isEmpty() && !state.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(if (state.error) R.string.GENERAL_ERROR else R.string.CONVERSATIONS_EMPTY))
            }
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Keying on eid keeps each row's identity when a reload puts rows in a new order.
            items(state.conversations, key = { it.eid }) { model ->
                ConversationRow(model) {
                    // Rows are routed by isOneOnOne: a one-on-one goes to onConversationClick,
                    // anything else to the group callback.
                    if (model.isOneOnOne) onConversationClick(model) else onConversationGroupChildClick(model)
                }
                Divider(color = colorResource(R.color.message_lines_color))
            }
        }
    }
}

@Composable
private fun ConversationRow(model: ConversationUiModel, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(dimensionResource(R.dimen.grid_16)),
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.grid_16)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // statusColor is a colour resource id, resolved only when present; null leaves the avatar
        // without a dot.
        Avatar(model.avatarUrl, dimensionResource(R.dimen.grid_40), model.statusColor?.let { colorResource(it) })
        Column {
            Text(
                model.title.orEmpty(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null lastMessage means the conversation has no messages yet.
            Text(
                model.lastMessage ?: stringResource(R.string.CONVERSATION_NO_MESSAGES),
                color = colorResource(R.color.grey_450),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
