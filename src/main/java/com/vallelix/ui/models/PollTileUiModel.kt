package com.vallelix.ui.models

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.OptionType

/** A poll as its tile and its detail screen show it: the question ([body]), the answers, and whether voting ended. */
data class PollTileUiModel(
    override val eid: String,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val authorState: AuthorState,
    override val recipientName: String?,
    val title: String,
    override val body: BodyUiModel,
    /** The note above the poll: when voting ends, or that it has ended. */
    val bubbleText: String?,
    val interactions: InteractionsUiModel,
    val answers: List<PollAnswerUiModel>,
    val numVotes: Int,
    val isEnded: Boolean,
    override val hasOptions: Boolean,
    override val options: Collection<OptionType>,
    override val createdAt: Long,
    override val isEdited: Boolean,
    override val isLocked: Boolean,
    override val restrictionState: RestrictionState = RestrictionState(),
    override val pinnedBy: String? = null,
    override val type: MessageModel.Type = MessageModel.Type.POLL,
) : HasOptions, HasEmbeddedOptions, Reactable, Commentable, HasHeader, HasBody, HasTimestamp, HasRestriction, HasPinner {
    /**
     * Reactions are kept only in interactions, so a new votes text or reaction update goes through
     * one copy.
     */
    override val reactions: ReactionsUiModel get() = interactions.reactions
}

/** One answer: its votes, their share of all votes (0-100), and whether it is the user's; [isVotable] while open. */
data class PollAnswerUiModel(
    val eid: String,
    val text: String,
    val numVotes: Int,
    val percentage: Int,
    val isVoted: Boolean,
    val isVotable: Boolean,
)

/**
 * Maps a poll from the API; [bubbleText] (the end note) and [votesText] (the count of votes) are worded by the caller,
 * and [answers] may be newer ones (the poll repository's).
 */
fun MessageResponse.toPollTileUiModel(
    bubbleText: String?,
    votesText: String?,
    answers: List<MessageResponse.PollAnswer> = this.answers,
): PollTileUiModel {
    /**
     * Author, body, reactions and options come from the update mapping. No translation is passed,
     * so a poll is never shown translated here.
     */
    val update = MessageUiMapper.toUpdate(this, null)
    /**
     * The total is taken over the answers passed in, so newer answers give a matching total and
     * matching percentages.
     */
    val total = answers.sumOf { it.numVotes }
    return PollTileUiModel(
        eid = eid,
        authorEid = update.authorEid,
        authorName = update.authorName,
        authorAvatar = update.authorAvatar,
        authorState = update.authorState,
        recipientName = recipientName,
        title = "",
        body = update.body,
        bubbleText = bubbleText,
        interactions = update.interactions.copy(extraInfo = votesText),
        answers = answers.map {
            // Integer shares round down and need not add up to 100: votes of 1, 1 and 1 give 33
            // each. With no votes every share is 0, which avoids dividing by zero. An answer can
            // be voted on only while the poll has not ended.
            PollAnswerUiModel(it.eid, it.text, it.numVotes, if (total == 0) 0 else it.numVotes * 100 / total, it.isVoted, !isEnded)
        },
        numVotes = total,
        isEnded = isEnded,
        hasOptions = update.hasOptions,
        options = update.options,
        createdAt = createdAt,
        isEdited = isEdited,
        isLocked = isLocked,
        pinnedBy = pinnedBy,
    )
}
