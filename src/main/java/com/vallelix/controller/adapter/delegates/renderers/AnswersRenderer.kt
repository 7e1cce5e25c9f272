/*
 * Shows a poll's answers in a nested list backed by one adapter, and keeps the last rendered poll
 * in a field. Both the details button and each answer tap act on that stored poll. Until render
 * has run, poll is null: the button does nothing and answer taps return early. Each render
 * replaces the whole answer list and redraws every row.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.extensions.getInflater
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.PollAnswerUiModel
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.usecase.StringProvider
import nl.vallelix.spar.R

/**
 * A poll's answers with their share of the votes. A tap on an open answer votes for it, or retracts the vote when it
 * is the user's ([answerClickListener] gets the poll, the answer and whether to retract); the button opens the poll.
 */
class AnswersRenderer(
    private val openPollDetailsButton: View,
    private val answersRecyclerView: RecyclerView,
    private val stringProvider: StringProvider,
    private val answerClickListener: (String, String, Boolean) -> Unit,
    private val messageClickListener: (Message) -> Unit,
) : Renderer<PollTileUiModel> {

    private val adapter = AnswersAdapter()
    private var poll: PollTileUiModel? = null

    init {
        answersRecyclerView.layoutManager = LinearLayoutManager(answersRecyclerView.context)
        answersRecyclerView.adapter = adapter
        // The nested list does not scroll on its own, so it moves with whatever scrolling parent
        // holds the tile.
        answersRecyclerView.isNestedScrollingEnabled = false
        // Reads poll when tapped, so the button always opens the poll rendered most recently.
        openPollDetailsButton.setOnClickListener { poll?.let(messageClickListener) }
    }

    override fun render(item: PollTileUiModel) {
        poll = item
        adapter.answers = item.answers
        // There is no diffing, so every row is rebound on each render.
        adapter.notifyDataSetChanged()
    }

    private inner class AnswersAdapter : RecyclerView.Adapter<AnswerViewHolder>() {
        var answers: List<PollAnswerUiModel> = emptyList()

        override fun getItemCount() = answers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AnswerViewHolder(parent.context.getInflater().inflate(R.layout.item_poll_answer, parent, false))

        override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) = holder.bind(answers[position])
    }

    private inner class AnswerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = view.findViewById(R.id.pollAnswerTextView)
        private val votes: TextView = view.findViewById(R.id.pollAnswerVotesTextView)
        private val bar: ProgressBar = view.findViewById(R.id.pollAnswerProgressBar)

        fun bind(answer: PollAnswerUiModel) {
            text.text = answer.text
            // The same percentage fills the label and sets the bar's progress, so the two always
            // agree.
            votes.text = stringProvider.getStringById(R.string.POLL_ANSWER_PERCENTAGE, answer.percentage)
            bar.progress = answer.percentage
            itemView.isSelected = answer.isVoted
            itemView.setBackgroundResource(if (answer.isVoted) R.color.poll_answer_voted else R.color.poll_answer)
            // A disabled row is drawn as not votable; the isVotable check below also stops the
            // callback from firing.
            itemView.isEnabled = answer.isVotable
            itemView.setOnClickListener {
                val pollEid = poll?.eid ?: return@setOnClickListener
                // The third argument is isVoted. If the user had voted for this answer, the
                // callback gets (poll, answer, true), meaning retract; otherwise it gets false,
                // meaning vote.
                if (answer.isVotable) answerClickListener(pollEid, answer.eid, answer.isVoted)
            }
        }
    }
}
