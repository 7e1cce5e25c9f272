/*
 * Two render paths share embedLayout. render(UrlMetaModel) fills title and URL views already
 * inside it, while render(AttachmentUiModel.Url) inflates a new card and appends it, so each call
 * adds one more card. Only the secondary constructor sets clickListener and hideDescription, and
 * only the card path reads them. With the primary constructor, taps do nothing and descriptions
 * are shown.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vallelix.module.data.model.domain.UrlMetaModel
import com.vallelix.ui.models.AttachmentUiModel
import nl.vallelix.spar.R

/** The preview card of a link in the composer: its title and address. */
class EmbedUrlRenderer(private val container: View, private val embedLayout: View) : Renderer<UrlMetaModel> {

    private var clickListener: (AttachmentUiModel) -> Unit = {}
    private var hideDescription = false

    /** A message's link card, added to [embedLayout]; a tap reports the link. */
    constructor(container: View, embedLayout: ViewGroup, clickListener: (AttachmentUiModel) -> Unit, hideDescription: Boolean) :
        this(container, embedLayout) {
        this.clickListener = clickListener
        this.hideDescription = hideDescription
    }

    override fun render(item: UrlMetaModel) {
        // Falls back to the URL when there is no title.
        embedLayout.findViewById<TextView>(R.id.embedTitleTextView).text = item.title ?: item.url
        embedLayout.findViewById<TextView>(R.id.embedUrlTextView).text = item.url
    }

    fun render(item: AttachmentUiModel.Url) {
        // embedLayout must be a ViewGroup here, or the cast throws.
        val card = LayoutInflater.from(container.context).inflate(R.layout.message_embed_url_view, embedLayout as ViewGroup, false)
        card.findViewById<TextView>(R.id.embedTitleTextView).text = item.title ?: item.url
        // If hideDescription is set or there is no description, the second line repeats the URL.
        card.findViewById<TextView>(R.id.embedUrlTextView).text = if (hideDescription || item.description == null) item.url else item.description
        card.setOnClickListener { clickListener(item) }
        embedLayout.addView(card)
    }
}
