/*
 * Shows a screen that lists roles and reports which one the user taps. Roles builds a scaffold
 * whose top bar holds the title from ToolbarTitle and a back button that calls onNavigateUp. When
 * the state and its role list are both present, the body is a lazy list with one RoleItem row per
 * role. Tapping a row passes that row's model to onRoleSelected. RolesPreview renders the screen
 * with two sample roles.
 */
package com.vallelix.feature.integrations.role

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallelix.util.compose.NetworkColorsComposableUtils
import com.vallelix.viewmodel.rx.OneShot
import nl.vallelix.spar.R

@Composable
fun Roles(state: RolesUiState? = null, onNavigateUp: () -> Unit, onRoleSelected: (RolesUiModel) -> Unit) {
    // The scroll position is remembered across recompositions, so it survives new state being
    // passed in.
    val lazyListState = rememberLazyListState()

    Scaffold(topBar = {
        TopAppBar(
            title = { ToolbarTitle() },
            navigationIcon = { IconButton(onClick = onNavigateUp) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = NetworkColorsComposableUtils.getToolbarFgColor()) } },
            backgroundColor = NetworkColorsComposableUtils.getToolbarBgColor(),
            elevation = 4.dp
        )
    }) { padding ->
        state?.roles?.let { roles ->
            LazyColumn(modifier = Modifier.padding(padding), state = lazyListState) {
                // No key is given, so rows are tracked by their position in the list.
                items(roles) {
                    RoleItem(it, onRoleSelected)
                }
            }
        }
    }
}

@Composable
fun RoleItem(role: RolesUiModel, onItemClick: (item: RolesUiModel) -> Unit) {
    // Clickable comes before padding, so the whole padded row responds to taps, not just the text.
    Row(modifier = Modifier
        .fillMaxWidth()
        .clickable { onItemClick(role) }
        .padding(horizontal = 20.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Both texts align by their last baseline, so the 15sp name and the 14sp user count sit on
        // one line despite the Top row alignment.
        Text(text = role.displayName, modifier = Modifier.alignBy(LastBaseline), style = TextStyle(color = colorResource(R.color.message_primary_text_color), fontSize = 15.sp, fontWeight = FontWeight.Bold))
        Text(
            modifier = Modifier
                .padding(start = 10.dp)
                .alignBy(LastBaseline),
            text = role.displayNumUsers, style = TextStyle(color = colorResource(R.color.message_secondary_text_color), fontSize = 14.sp)
        )
    }
}

@Composable
private fun ToolbarTitle() =
    Text(
        stringResource(R.string.SELECT_ROLE_TITLE),
        color = NetworkColorsComposableUtils.getToolbarFgColor(),
        fontSize = 20.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )

@androidx.compose.ui.tooling.preview.Preview
@Composable
private fun RolesPreview() {
    // The preview uses two sample roles and no-op callbacks, so tapping a row or the back button
    // does nothing here.
    Roles(
        RolesUiState(
            listOf(
                RolesUiModel("1", "admin", "Administrator", "1 user"),
                RolesUiModel("2", "member", "Member", "2 users")
            ),
            false,
            OneShot.empty()
        ),
        onNavigateUp = { },
        onRoleSelected = { }
    )
}
