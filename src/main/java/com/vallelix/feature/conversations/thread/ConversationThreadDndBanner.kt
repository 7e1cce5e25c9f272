/*
 * Shows the do-not-disturb notice for the name held in dndUserName. The name is formatted into a
 * string resource with default-margin padding, the banner text color and a 15sp size. It extends
 * AnimatedVisibilityScope, so it is called from inside an AnimatedVisibility block such as the
 * thread's banner.
 */
package com.vallelix.feature.conversations.thread

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import nl.vallelix.spar.R

@Composable
internal fun AnimatedVisibilityScope.ConversationThreadDndBanner(dndUserName: MutableState<String?>) {
    // Draws nothing while the name is null.
    dndUserName.value?.let { name ->
        Text(
            text = stringResource(R.string.USER_IS_DO_NOT_DISTURB, name),
            modifier = Modifier.padding(dimensionResource(id = R.dimen.view_default_margin)),
            style = TextStyle(
                color = colorResource(id = R.color.banner_dnd_text_color),
                fontSize = 15.sp
            )
        )
    }
}
