/*
 * Shows a survey prompt as a full-width column: a title, a message, a graphic and a row of two
 * buttons. The caller supplies the dismiss and accept actions, and each is passed straight to one
 * button. In landscape, scaleOnLandscape shrinks the graphic's top padding and width and the
 * button row's top padding. It reads the current configuration on every composition. Both buttons
 * get the same pill-shaped look from SurveyButton.
 */
package com.vallelix.feature.feedback

import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.vallelix.spar.R

/**
 * Both callbacks default to no-ops, so a caller or preview can leave either out, and that button
 * then does nothing.
 */
@Composable
fun FeedbackBottomSheetComposable(
    onDismissClick: () -> Unit = {},
    onAcceptClick: () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF4EEF9))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.SURVEY_TITLE),
            fontWeight = FontWeight(700),
            fontSize = 20.sp,
            color = Color.Black,
            textAlign = TextAlign.Center
        )

        Text(
            text = stringResource(R.string.SURVEY_MSG),
            modifier = Modifier.padding(top = 4.dp),
            fontSize = 15.sp,
            color = Color.Black,
            textAlign = TextAlign.Center,
            lineHeight = 20.5.sp
        )

        // In landscape the top padding is 24 * 0.3 = 7.2dp and the width fraction is 1 * 0.21 =
        // 0.21 of the column. In portrait they stay at 24dp and full width.
        Image(
            painter = painterResource(R.drawable.survey_graphic),
            contentDescription = "Survey graphic",
            modifier = Modifier
                .padding(top = 24f.scaleOnLandscape(0.3f).dp)
                .fillMaxWidth(1f.scaleOnLandscape(0.21f))
        )

        // The row wraps its content inside a horizontally centered column, so the pair of buttons
        // is centered as one group. The dismiss button's end padding puts an 8dp gap between them.
        Row(
            modifier = Modifier.padding(top = 16f.scaleOnLandscape(0.3f).dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            SurveyButton(
                modifier = Modifier.padding(end = 8.dp),
                onClick = onDismissClick,
                text = stringResource(R.string.SURVEY_DISMISS_FORM_BUTTON_TITLE)
            )
            SurveyButton(
                onClick = onAcceptClick,
                text = stringResource(R.string.SURVEY_FILL_OUT_FORM_BUTTON_TITLE)
            )
        }
    }
}

/**
 * Multiplies the receiver by scale only when the orientation is landscape; any other orientation
 * value returns the receiver unchanged. Because it reads LocalConfiguration, its callers recompose
 * when the configuration changes, such as on rotation.
 */
@Composable
private fun Float.scaleOnLandscape(scale: Float): Float {
    return when (LocalConfiguration.current.orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> this * scale
        else -> this
    }
}

@Composable
private fun SurveyButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    text: String
) {
    // A 100dp corner radius is more than half a normal button height, so the ends are drawn fully
    // rounded.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(100.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = Color(0xFF6750A4),
            contentColor = Color.White,
        )
    ) {
        Text(text)
    }
}
