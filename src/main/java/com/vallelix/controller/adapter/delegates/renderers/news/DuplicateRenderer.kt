/*
 * Shows the banner only for items with status DUPLICATED.
 */
package com.vallelix.controller.adapter.delegates.renderers.news

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.ui.models.NewsTileUiModel
import com.vallelix.usecase.StringProvider
import nl.vallelix.spar.R

/** The banner of a news item whose copy is still being made. */
class DuplicateRenderer(
    private val root: View,
    private val description: TextView,
    private val stringProvider: StringProvider,
) {
    fun render(item: NewsTileUiModel) {
        root.isVisible = item.status == HasStatusModel.Status.DUPLICATED
        // Set on every render, even when the banner is hidden.
        description.text = stringProvider.getStringById(R.string.NEWS_DUPLICATION_IN_PROGRESS)
    }
}
