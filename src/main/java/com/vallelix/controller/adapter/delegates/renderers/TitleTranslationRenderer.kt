/*
 * Puts the translated title into its text view, and hides the view when there is no translation or
 * the translation has no title.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.widget.TextView

import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.Translatable

class TitleTranslationRenderer<T : Translatable>(
    private val translationTitleTextView: TextView
) : Renderer<T> {

    override
    fun render(item: T) {
        item.translation?.title?.let {
            translationTitleTextView.text = it
            translationTitleTextView.setVisible(true)
        } ?: run {
            translationTitleTextView.setVisible(false)
        }
    }
}
