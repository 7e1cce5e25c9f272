package com.vallelix.ui.view

import android.view.View
import android.widget.PopupMenu
import nl.vallelix.spar.R

/**
 * What the host's floating action button shows for a destination: no button, one button for a
 * single [FabAction], or one that offers several. Part of an ActivityConfiguration; Java reaches the
 * objects as `FabState.NONE.INSTANCE`.
 */
sealed class FabState {

    /** No floating action button. */
    object NONE : FabState() {
        /**
         * This gives a readable name in place of the default class-and-hash text.
         */
        override fun toString(): String = "NONE"
    }

    /** One button that starts [action]. */
    data class SINGLE(val action: FabAction) : FabState()

    /** One button that offers [actions] to choose from. */
    data class MULTIPLE(val actions: List<FabAction>) : FabState()

    /** The button [fab] was tapped: hands on its action, or the one chosen from the offered ones. */
    fun onClick(fab: View, onAction: (FabAction) -> Unit) = when (this) {
        /**
         * There is no button, so there is nothing to do.
         */
        NONE -> Unit
        is SINGLE -> onAction(action)
        is MULTIPLE -> PopupMenu(fab.context, fab).run {
            // Each item's id is its index in actions, which the click listener uses to look the
            // action up. Every offered action needs an entry in LABELS, or getValue throws.
            actions.forEachIndexed { index, action -> menu.add(0, index, index, LABELS.getValue(action)) }
            // This returns true to mark the click as handled.
            setOnMenuItemClickListener { item -> true.also { onAction(actions[item.itemId]) } }
            show()
        }
    }

    /**
     * of maps [] to NONE, [POLL] to SINGLE(POLL), and [UPDATE, POLL] to MULTIPLE.
     */
    companion object {
        /** The name of each action that a button offers with others. */
        private val LABELS = mapOf(
            FabAction.UPDATE to R.string.FAB_UPDATE, FabAction.POLL to R.string.FAB_POLL, FabAction.NEWS to R.string.MENU_ITEM_NEWS,
            FabAction.PUBLIC_EVENT to R.string.FAB_EVENT, FabAction.START_CHAT to R.string.FAB_PRIVATE_MESSAGE,
        )

        /** The button for [actions]: none, a single one, or one offering them all. */
        @JvmStatic
        fun of(actions: List<FabAction>): FabState = actions.singleOrNull()?.let(::SINGLE) ?: if (actions.isEmpty()) NONE else MULTIPLE(actions)
    }
}
