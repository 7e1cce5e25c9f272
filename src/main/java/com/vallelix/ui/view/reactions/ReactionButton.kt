/*
 * A text button for reacting to a message. Its label and colour come only from setReaction, and
 * the stored type decides what a tap reports. A tap takes back the current reaction, or likes when
 * there is none. A long press first notifies the popup listener, then lists every ReactionType in
 * a menu, and the chosen item is reported as chosen.
 */
package com.vallelix.ui.view.reactions

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import com.vallelix.module.data.model.domain.ReactableModel.ReactionType
import nl.vallelix.spar.R

/**
 * The reaction button of a message. A tap likes (or takes back the current reaction); a long press
 * offers every reaction type. Listeners get the type and whether it is now chosen.
 */
class ReactionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var clickListener: (ReactionType, Boolean) -> Unit = { _, _ -> }
    private var popupListener: () -> Unit = {}
    private var reactionType: ReactionType? = null

    init {
        gravity = Gravity.CENTER
        // Starts unreacted: grey, labelled with the like text.
        setReaction(false, null)
        setOnClickListener {
            val current = reactionType
            // A reacted button reports its own type with false. An unreacted one reports LIKE with
            // true.
            if (current != null) clickListener(current, false) else clickListener(ReactionType.LIKE, true)
        }
        setOnLongClickListener {
            popupListener()
            PopupMenu(context, this).apply {
                // Each item's id and order are the enum ordinal, so the click handler maps the id
                // straight back through values().
                ReactionType.values().forEach { menu.add(0, it.ordinal, it.ordinal, label(it)) }
                setOnMenuItemClickListener { item -> clickListener(ReactionType.values()[item.itemId], true); true }
            }.show()
            // Returning true consumes the long press, so the tap handler does not also fire.
            true
        }
    }

    fun setReactionsClickListener(listener: (ReactionType, Boolean) -> Unit) {
        clickListener = listener
    }

    fun setReactionsPopupListener(listener: () -> Unit) {
        popupListener = listener
    }

    fun setReaction(isReacted: Boolean, reactionType: ReactionType?) {
        // Reacted without a type counts as LIKE. Not reacted clears the type whatever was passed.
        this.reactionType = if (isReacted) reactionType ?: ReactionType.LIKE else null
        isSelected = isReacted
        // With no type the label falls back to the like text.
        text = this.reactionType?.let(::label) ?: context.getString(R.string.REACTION_LIKE)
        setTextColor(context.getColor(if (isReacted) R.color.dodger_blue else R.color.grey_icon))
    }

    private fun label(type: ReactionType): String = context.getString(
        when (type) {
            ReactionType.LIKE -> R.string.REACTION_LIKE
            ReactionType.LOVE -> R.string.REACTION_LOVE
            ReactionType.CELEBRATE -> R.string.REACTION_CELEBRATE
            ReactionType.LAUGH -> R.string.REACTION_LAUGH
            ReactionType.SURPRISED -> R.string.REACTION_SURPRISED
            ReactionType.SAD -> R.string.REACTION_SAD
        }
    )
}
