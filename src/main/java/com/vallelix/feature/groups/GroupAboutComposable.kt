/*
 * Renders a group's about panel as a vertical column of titled sections, one each for the
 * description, member count, group type and creation value of a GroupAboutUiModel. Each section is
 * drawn by AboutSection under its own test tag, and the description section is shown only when it
 * has text.
 */
package com.vallelix.feature.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vallelix.ui.models.GroupAboutUiModel
import nl.vallelix.spar.R

@Composable
fun GroupAbout(
    groupAboutUiModel: GroupAboutUiModel
) {
    // Padding comes before background, so the white fill covers only the area inside the 16dp
    // inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .background(colorResource(id = R.color.white)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An empty description drops both its section and its spacer, so the member count becomes
        // the first entry with no gap above it.
        if (groupAboutUiModel.description.isNotEmpty()) {
            AboutSection(
                testTag = "description",
                title = stringResource(R.string.POLL_DESCRIPTION),
                detail = groupAboutUiModel.description
            )
            // A zero-size Spacer padded by 8dp on every side takes 16dp, giving a 16dp gap between
            // sections.
            Spacer(modifier = Modifier.padding(8.dp))
        }

        AboutSection(
            testTag = "numMembers",
            title = stringResource(R.string.PROFILE_MEMBERS_SECTION),
            detail = groupAboutUiModel.numMembers.toString()
        )
        Spacer(modifier = Modifier.padding(8.dp))
        // Only the first character is capitalised, so "public" shows as "Public", and an empty
        // string stays empty.
        AboutSection(
            testTag = "groupType",
            title = stringResource(R.string.GROUP_TYPE),
            detail = groupAboutUiModel.groupType.replaceFirstChar { it.uppercase() }
        )
        Spacer(modifier = Modifier.padding(8.dp))
        // The created value is shown exactly as the model holds it, with no formatting here.
        AboutSection(
            testTag = "created",
            title = stringResource(R.string.CREATED),
            detail = groupAboutUiModel.created
        )
    }
}


@Composable
private fun AboutSection(testTag: String, title: String, detail: String) {
    // The test tag sits on the whole column, so a tagged node holds both the title and the detail
    // text.
    Column(
        modifier = Modifier
            .background(colorResource(id = R.color.white))
            .testTag(testTag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = colorResource(id = R.color.black_text),
            fontWeight = FontWeight.Bold
        )
        Text(
            text = detail,
            color = colorResource(id = R.color.charcoal),
            style = MaterialTheme.typography.body2
        )
    }
}
