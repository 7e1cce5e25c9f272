/*
 * Renders the title and body of a translatable item, showing the translated text whenever it is
 * non-blank and falling back to the original otherwise. It also styles the toggle that switches
 * between the translation and the original, and shows the separator line whenever a translation
 * object is present.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.vallelix.module.data.model.domain.HasBodyModel
import com.vallelix.module.data.model.domain.HasTitleModel
import com.vallelix.ui.models.Translatable
import com.vallelix.ui.models.Translation
import com.vallelix.ui.view.customView.htmlTextView.HtmlTextView

import nl.vallelix.spar.R

class BodyTitleTranslationRenderer<T>(
    private val context: Context,
    private val bodyHtmlTextView: HtmlTextView,
    private val titleTextView: TextView,
    private val seeTranslationImageView: ImageView,
    private val seeTranslationTextView: TextView,
    private val translationLineView: View,
) : Renderer<T> where T : Translatable, T : HasBodyModel, T : HasTitleModel {

    override fun render(item: T) {
        val translation = item.translation
        val hasTranslation = translation != null

        // With a translation present, the toggle is tinted dodger_blue and reads SEE_ORIGINAL.
        // Otherwise it is tinted grey_icon and reads SEE_TRANSLATION.
        renderSeeTranslationViews(hasTranslation)

        translationLineView.isVisible = hasTranslation

        // A blank translated title falls back to the original. For example, a translated title of
        // " " displays item.title.
        titleTextView.text = translation?.title?.takeIf { it.isNotBlank() } ?: item.title

        renderBody(translation, item)
    }

    private fun renderSeeTranslationViews(hasTranslation: Boolean) {
        val colorRes = if (hasTranslation) R.color.dodger_blue else R.color.grey_icon
        val color = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
        seeTranslationImageView.imageTintList = color

        val textRes = if (hasTranslation) R.string.SEE_ORIGINAL else R.string.SEE_TRANSLATION
        seeTranslationTextView.text = context.getString(textRes)
    }

    private fun renderBody(translation: Translation?, translatable: T) {
        // This is true only when the translated body is non-blank. In that case isHtml decides
        // between HTML rendering and plain text.
        val showedTranslation: Boolean = translation
            ?.body
            ?.takeIf { it.isNotBlank() }
            ?.let {
                if (translation.isHtml) bodyHtmlTextView.setHtml(it) else bodyHtmlTextView.text = it
                true
            }
            ?: false

        // The original body is always rendered as HTML, whether translation is null or its body is
        // blank.
        if (!showedTranslation) bodyHtmlTextView.setHtml(translatable.body)
    }

}
