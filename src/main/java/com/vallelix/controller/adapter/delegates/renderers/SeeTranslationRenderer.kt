/*
 * Shows a clickable translate link only when the flag is enabled and the item's options include
 * TRANSLATE; otherwise the link is hidden.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.widget.LinearLayout

import com.vallelix.extensions.setVisible
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.ui.models.HasEmbeddedOptions
import com.vallelix.ui.models.Message

class SeeTranslationRenderer(
    private val seeTranslationsView: LinearLayout? = null,
    private val seeTranslationClickListener: (Message) -> Unit = {},
    private val translationVisibilityEnabled: Boolean = false
) : Renderer<HasEmbeddedOptions> {

    override
    fun render(item: HasEmbeddedOptions) {
        // Clearing the listener when hiding keeps a reused view from holding a click handler bound
        // to an earlier item.
        if (!translationVisibilityEnabled || !item.options.contains(OptionType.TRANSLATE)) {
            seeTranslationsView?.setVisible(false)
            seeTranslationsView?.setOnClickListener(null)
        } else {
            seeTranslationsView?.setVisible(true)
            seeTranslationsView?.setOnClickListener { seeTranslationClickListener.invoke(item) }
        }
    }
}
