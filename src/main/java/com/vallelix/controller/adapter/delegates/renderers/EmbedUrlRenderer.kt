package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import com.vallelix.module.data.model.domain.UrlMetaModel
import nl.vallelix.spar.R

/** The preview card of a link in the composer: its title and address. */
class EmbedUrlRenderer(private val container: View, private val embedLayout: View) : Renderer<UrlMetaModel> {
    override fun render(item: UrlMetaModel) {
        embedLayout.findViewById<TextView>(R.id.embedTitleTextView).text = item.title ?: item.url
        embedLayout.findViewById<TextView>(R.id.embedUrlTextView).text = item.url
    }
}
