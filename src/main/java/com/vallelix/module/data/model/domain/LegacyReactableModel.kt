/*
 * Adapts a MessageResponse into a ReactableModel. It delegates the shared message fields to
 * LegacyMessageModel and derives the reaction state from endUserMetadata and reactionStats.
 */
package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.ReactableModel.ReactionType

/***
 * Maps raw MessageResponse items into a reactable Messages (ReactableModel)
 */
class LegacyReactableModel(
    message: MessageResponse
) : ReactableModel, MessageModel by LegacyMessageModel(message) {
    override val isReacted: Boolean =
        message.endUserMetadata?.hasReacted ?: false
    override val reactionType: ReactableModel.ReactionType? =
        if (isReacted) {
            // isReacted is true only when endUserMetadata is non-null, so the assertion holds
            // here; a reaction with no type defaults to LIKE.
            message.endUserMetadata!!.reactionType?.toDomain() ?: ReactionType.LIKE
        } else null
    /**
     * Sums the per-type totals, e.g. 3 and 2 give 5; an empty list gives 0, and
     * message.numReactions is used only when reactionStats is null.
     */
    override val numReactions: Int =
        message.reactionStats?.fold(0) { acc, stat ->
            acc + stat.total
        } ?: message.numReactions
    override val reactionStats: List<ReactableModel.ReactionStat> =
        message.reactionStats?.map { stat ->
            ReactableModel.ReactionStat(stat.total, stat.type.toDomain())
        } ?: emptyList()
}
