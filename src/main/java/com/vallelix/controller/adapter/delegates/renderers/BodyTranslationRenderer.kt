/*
 * Shows an item's translation in an HtmlTextView, as HTML or plain text.
 */
package com.vallelix.controller.adapter.delegates.renderers

import com.vallelix.ui.models.Translatable
import com.vallelix.ui.view.customView.htmlTextView.HtmlTextView

/** The translated body, as HTML or as plain text. */
class BodyTranslationRenderer<T : Translatable>(private val bodyTextView: HtmlTextView) : Renderer<T> {
    override fun render(item: T) {
        // With no translation, the view keeps whatever text it already had.
        val translation = item.translation ?: return
        if (translation.isHtml) bodyTextView.setHtml(translation.body) else bodyTextView.text = translation.body.orEmpty()
    }
}
