package com.vallelix.module.data.model.domain

/** A message whose comments and reactions can be turned off, or which can be locked. */
interface RestrictableModel {
    val restrictionState: State

    /**
     * The eight entries cover each combination of the three flags exactly once. That is why [of]
     * always finds one.
     */
    enum class State(val isLocked: Boolean, val isCommentDisabled: Boolean, val isReactionDisabled: Boolean) {
        OPEN(false, false, false), NOT_COMMENTABLE(false, true, false), NOT_REACTABLE(false, false, true),
        NO_INTERACTIONS(false, true, true), LOCKED(true, false, false), LOCKED_NO_INTERACTIONS(true, true, true),
        LOCKED_NOT_REACTABLE(true, false, true), LOCKED_NOT_COMMENTABLE(true, true, false);

        /** Comments and reactions are both off (the composer's single switch). */
        val isCommentsAndReactionDisabled: Boolean get() = isCommentDisabled && isReactionDisabled

        companion object {
            /**
             * Takes the positive flags and inverts them to match the entries. For example,
             * of(false, true, false) gives NOT_REACTABLE. A second entry with the same flags would
             * never be returned.
             */
            fun of(isLocked: Boolean, isCommentable: Boolean, isReactable: Boolean): State =
                entries.first { it.isLocked == isLocked && it.isCommentDisabled == !isCommentable && it.isReactionDisabled == !isReactable }
        }
    }
}
