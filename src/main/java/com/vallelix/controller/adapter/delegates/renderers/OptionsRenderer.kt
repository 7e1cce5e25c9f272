package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import androidx.core.view.isVisible
import com.vallelix.ui.models.HasOptions

/** Shows the options button of a message that has options. */
class OptionsRenderer(private val optionsButton: View) : Renderer<HasOptions> {
    override fun render(item: HasOptions) {
        // Set both ways, so a recycled view does not keep the previous item's button.
        optionsButton.isVisible = item.hasOptions
    }
}
