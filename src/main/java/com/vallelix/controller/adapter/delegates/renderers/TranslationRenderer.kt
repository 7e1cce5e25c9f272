/*
 * Swaps the original message body for a translation layout and fills that layout through three
 * sub-renderers. Those sub-renderers handle the body, the title, and the
 * see-original/see-translation links. All views and callbacks are fixed at construction, and
 * render only chooses what to show for each item.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isVisible

import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.Translatable
import com.vallelix.ui.view.customView.htmlTextView.HtmlTextView

class TranslationRenderer(
    private val translationLayout: View?,
    private val messageBodyText: TextView,
    translationBodyHtmlTextView: HtmlTextView,
    translationTitleTextView: TextView,
    seeTranslationsView: LinearLayout? = null,
    seeOriginalView: LinearLayout? = null,
    seeOriginalClickListener: (Message) -> Unit = {},
    translationVisibilityEnabled: Boolean = false
) : Renderer<Translatable> {

    // The see-original renderer takes its context from messageBodyText and finds its icon and
    // label inside translationLayout.
    private val bodyRenderer = BodyTranslationRenderer<Translatable>(translationBodyHtmlTextView)
    private val titleRenderer = TitleTranslationRenderer<Translatable>(translationTitleTextView)
    private val seeOriginalRenderer = SeeOriginalRenderer<Translatable>(
        messageBodyText.context,
        translationLayout,
        seeTranslationsView,
        seeOriginalView,
        seeOriginalClickListener,
        translationVisibilityEnabled
    )

    override
    fun render(item: Translatable) {
        // The layout and the original body are mutually exclusive. A translated item hides the
        // original text, and an untranslated one hides the layout.
        translationLayout?.setVisible(item.translation != null)
        messageBodyText.isVisible = item.translation == null

        // Sub-renderers run only when a translation exists, so here SeeOriginalRenderer always
        // hides seeTranslationsView. For untranslated items, their views keep whatever they last
        // showed.
        if (item.translation != null) {
            bodyRenderer.render(item)
            titleRenderer.render(item)
            seeOriginalRenderer.render(item)
        }
    }
}
