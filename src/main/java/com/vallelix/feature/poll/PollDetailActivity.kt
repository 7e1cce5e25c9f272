/*
 * Shows one poll, with its comments list and comment composer in two fragments below it. The poll
 * tile is built by a PollTileDelegate used outside any list: one holder is created, its view is
 * added to pollContainer, and it is rebound on every state from PollDetailViewModel. The
 * delegate's callbacks turn answer taps and reaction toggles into view-model calls, and open
 * profiles, links and the reactions screen. Pull-to-refresh reloads the poll and the comments
 * together. The NETWORK_EID and MESSAGE_EID extras must be present, or onCreate throws.
 */
package com.vallelix.feature.poll

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.vallelix.controller.adapter.delegates.PollTileDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.feature.reactions.ReactionsActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.models.Reactable
import com.vallelix.ui.models.toPollTileUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.DateUtil
import com.vallelix.util.NetworkColorUtils
import dagger.android.AndroidInjection
import io.noties.markwon.Markwon
import java.util.Date
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityPollDetailBinding

/**
 * A poll with its answers (a tap votes, a tap on the user's own answer takes the vote back), reactions, and its
 * comments with the comment composer below.
 */
class PollDetailActivity : AppCompatActivity() {

    /**
     * The extra keys here are the ones onCreate reads back; composeComment is passed on to the
     * composer fragment.
     */
    companion object {
        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, pollEid: String, composeComment: Boolean): Intent =
            Intent(context, PollDetailActivity::class.java)
                .putExtra("NETWORK_EID", networkEid)
                .putExtra("MESSAGE_EID", pollEid)
                .putExtra("COMPOSE_COMMENT", composeComment)
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var stringProvider: StringProvider

    @Inject
    lateinit var dateUtil: DateUtil

    @Inject
    lateinit var markwon: Markwon

    private lateinit var binding: ActivityPollDetailBinding
    private lateinit var viewModel: PollDetailViewModel
    private lateinit var networkEid: String
    private lateinit var pollEid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injecting before super.onCreate sets the injected fields before anything in this method
        // uses them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityPollDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.POLL_TITLE)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)
        // The !! throws when the extra is missing.
        networkEid = intent.getStringExtra("NETWORK_EID")!!
        pollEid = intent.getStringExtra("MESSAGE_EID")!!

        // The answer callback's third value says whether the tap takes the user's vote back, and
        // it goes straight to vote; a reaction toggle sends its type and checked state.
        val delegate = PollTileDelegate(
            context = this,
            stringProvider = stringProvider,
            dateUtil = dateUtil,
            answerClickListener = { _, answerEid, retract -> viewModel.vote(networkEid, pollEid, answerEid, retract) },
            userClickListener = { startActivity(UserActivity.getStartIntent(this, networkEid, it)) },
            commentClickListener = { composeFragment()?.showKeyboard() },
            reactionClickListener = { _, type, checked -> viewModel.changeReaction(networkEid, pollEid, checked, type) },
            reactionsPopUpListener = {},
            likersClickListener = ::navigateToLikersScreen,
            urlClickListener = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) },
            markWon = markwon,
        )
        // This single holder is kept and rebound, so each state updates the same view in place.
        val holder = delegate.onCreateViewHolder(binding.pollContainer)
        binding.pollContainer.addView(holder.itemView)

        viewModel = ViewModelProvider(this, viewModelFactory)[PollDetailViewModel::class.java]
        // On each state the refresh spinner follows isLoading, the tile is bound only once a poll
        // has loaded, and the error is taken once through get.
        viewModel.observeUiState(this) { state ->
            binding.pollDetailSwipeRefreshLayout.isRefreshing = state.isLoading
            state.poll?.let { delegate.onBindViewHolder(it.toPollTileUiModel(bubbleText(it), votesText(state.answers), state.answers), holder) }
            state.error.get(this)?.let { ErrorHandler.handleError(this, it) }
        }
        // Called after the observer is set, so the loading state and the result both reach it.
        viewModel.load(networkEid, pollEid)

        // After recreation the fragment manager already holds the restored list, so the refresh
        // listener must call that instance; otherwise a new one is made and added below.
        val commentsListFragment = supportFragmentManager.findFragmentById(R.id.commentsListContainer)
                as CommentsListFragment? ?: CommentsListFragment.newInstance(networkEid, pollEid)
        binding.pollDetailSwipeRefreshLayout.setOnRefreshListener { viewModel.load(networkEid, pollEid); commentsListFragment.onRefresh() }
        // Only the first creation adds the fragments, because after recreation the manager
        // restores them and adding them again would duplicate them. commitNow attaches them before
        // onCreate returns.
        if (savedInstanceState == null) {
            val composeComment = intent.getBooleanExtra("COMPOSE_COMMENT", false)
            supportFragmentManager.beginTransaction()
                .add(R.id.commentsListContainer, commentsListFragment)
                .add(R.id.composeCommentContainer, ComposeCommentFragment.newInstance(ComposeCommentFragment.Arguments.NewComment(networkEid, pollEid, composeComment, true)))
                .commitNow()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Null while no composer is attached.
     */
    private fun composeFragment() = supportFragmentManager.findFragmentById(R.id.composeCommentContainer) as ComposeCommentFragment?

    private fun bubbleText(poll: MessageResponse): String? = when {
        // An ended poll shows "ended" even when it also has an end date; endsAt is read as epoch
        // milliseconds by Date.
        poll.isEnded -> getString(R.string.POLL_ENDED)
        poll.endsAt != null -> getString(R.string.POLL_ENDS_ON, DateFormat.getMediumDateFormat(this).format(Date(poll.endsAt)))
        else -> null
    }

    private fun votesText(answers: List<MessageResponse.PollAnswer>): String {
        // The total over all answers picks the plural form, so answers with 3 and 4 votes give the
        // form for 7.
        val votes = answers.sumOf { it.numVotes }
        return resources.getQuantityString(R.plurals.POLL_VOTES, votes, votes)
    }

    private fun navigateToLikersScreen(reactable: Reactable) {
        // The counts are passed along so the reactions screen can build its tabs from them; the
        // content type sent is "Poll".
        val reactions = reactable.reactions
        startActivity(
            ReactionsActivity.getReactionsIntent(
                this, networkEid, reactable.eid,
                ReactionsActivity.ReactionsCount(
                    reactions.likeCount, reactions.loveCount, reactions.celebrateCount,
                    reactions.laughCount, reactions.surprisedCount, reactions.sadCount
                ),
                "Poll",
            )
        )
    }
}
