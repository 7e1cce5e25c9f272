package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.ui.models.HasRestriction
import com.vallelix.ui.models.NewsTileUiModel
import com.vallelix.usecase.StringProvider
import nl.vallelix.spar.R

/** A locked message shows a lock note in place of its reaction and comment footer. */
class RestrictionRenderer(
    private val footerContainer: View,
    private val messageFooterLockedLayout: View?,
    private val messageFooterLockedText: TextView?,
    private val stringProvider: StringProvider,
) : Renderer<HasRestriction> {

    /**
     * Both public overloads reduce the item to one lock flag.
     */
    override fun render(item: HasRestriction) = render(item.isLocked)

    /** A news item, whose restriction state says whether it is locked. */
    fun render(item: NewsTileUiModel) = render(item.restrictionState.isLocked)

    private fun render(isLocked: Boolean) {
        footerContainer.isVisible = !isLocked
        // The locked views may be absent from a layout, and are then skipped.
        messageFooterLockedLayout?.isVisible = isLocked
        // The lock text is set even when unlocked; only visibility follows the flag.
        messageFooterLockedText?.text = stringProvider.getStringById(R.string.MESSAGE_LOCKED)
    }
}
