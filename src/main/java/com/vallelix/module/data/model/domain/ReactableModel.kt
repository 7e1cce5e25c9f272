package com.vallelix.module.data.model.domain

/** A message people react to, with the current user's reaction and the totals per type. */
interface ReactableModel {
    /**
     * True when the current user has reacted; [reactionType] then names their reaction.
     */
    val isReacted: Boolean
    val reactionType: ReactionType?
    val numReactions: Int
    val reactionStats: List<ReactionStat>

    /**
     * Constant names reach the API as they are (see MessageDetailRepository.react), so renaming
     * one changes what is sent.
     */
    enum class ReactionType { LIKE, LOVE, CELEBRATE, LAUGH, SURPRISED, SAD }

    /**
     * The count of reactions of one [type].
     */
    data class ReactionStat(val total: Int, val type: ReactionType)
}
