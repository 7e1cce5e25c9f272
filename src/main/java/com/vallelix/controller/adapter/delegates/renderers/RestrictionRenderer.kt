package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.ui.models.HasRestriction
import com.vallelix.usecase.StringProvider
import nl.vallelix.spar.R

/** A locked message shows a lock note in place of its reaction and comment footer. */
class RestrictionRenderer(
    private val footerContainer: View,
    private val messageFooterLockedLayout: View?,
    private val messageFooterLockedText: TextView?,
    private val stringProvider: StringProvider,
) : Renderer<HasRestriction> {

    override fun render(item: HasRestriction) {
        footerContainer.isVisible = !item.isLocked
        messageFooterLockedLayout?.isVisible = item.isLocked
        messageFooterLockedText?.text = stringProvider.getStringById(R.string.MESSAGE_LOCKED)
    }
}
