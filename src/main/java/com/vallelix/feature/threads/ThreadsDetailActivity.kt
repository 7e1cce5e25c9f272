/*
 * Shows one comment's thread. The activity reads the network, comment and parent eids from its
 * intent and asks ThreadsDetailViewModel to load the comment, then renders it into the header
 * views each time the LiveData emits. A CommentsListFragment lists the thread's replies and a
 * ComposeCommentFragment writes new ones. Both fragments are added only on a first creation; after
 * a recreation the fragment manager restores them. A failed load is shown through ErrorHandler.
 */
package com.vallelix.feature.threads

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.error.ErrorHandler
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.DateUtil
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import io.noties.markwon.Markwon
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityThreadsDetailBinding

/** A comment's thread: the comment, its replies (CommentsListFragment) and a composer that replies to it. */
class ThreadsDetailActivity : AppCompatActivity() {

    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject lateinit var stringProvider: StringProvider
    @Inject lateinit var dateUtil: DateUtil
    @Inject lateinit var analytics: AnalyticsWrapper
    @Inject lateinit var markwon: Markwon
    @Inject lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the lateinit fields are set before any fragment
        // restored by super.onCreate can reach them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        val binding = ActivityThreadsDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.THREAD_TITLE)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)

        // All three extras are required: `!!` throws when an intent lacks one, and getStartIntent
        // always puts every one. OPEN_KEYBOARD alone has a default, false.
        val networkEid = intent.getStringExtra(NETWORK_EID)!!
        val commentEid = intent.getStringExtra(COMMENT_EID)!!
        val parentEid = intent.getStringExtra(PARENT_EID)!!

        // When the renderer reports a tap on a user, that user's eid opens UserActivity in this
        // same network.
        val bodyRenderer = BodyRenderer(
            messageBody = binding.threadCommentBodyText,
            readMore = binding.threadCommentReadMoreText,
            onUserClick = { startActivity(UserActivity.getStartIntent(this, networkEid, it)) },
            markwon = markwon
        )
        val viewModel = ViewModelProvider(this, viewModelFactory)[ThreadsDetailViewModel::class.java]
        // Each value the comment LiveData emits rewrites the author, the relative time and the
        // body. After a recreation, the value the ViewModel already holds is rendered again.
        viewModel.comment.observe(this) { comment ->
            binding.threadCommentAuthorText.text = comment.authorName
            binding.threadCommentTimestampText.text = dateUtil.timeSince(comment.createdAt)
            bodyRenderer.render(comment)
        }
        // The error is handled only when get returns it, not null.
        viewModel.error.observe(this) { it.get(this)?.let { error -> ErrorHandler.handleError(this, error) } }
        // Runs on every onCreate, including after a rotation, so the comment is fetched again even
        // though the ViewModel already holds it.
        viewModel.load(networkEid, commentEid)

        // After a recreation the fragment manager restores both fragments itself. Adding them
        // again here would put duplicates in the containers.
        if (savedInstanceState == null) {
            // The composer replies under parentEid and is also given commentEid. The OPEN_KEYBOARD
            // extra decides whether it opens ready to type.
            val composer = ComposeCommentFragment.newInstance(
                ComposeCommentFragment.Arguments.NewComment(networkEid, parentEid, intent.getBooleanExtra(OPEN_KEYBOARD, false), true, commentEid)
            )
            // commitNow attaches both fragments synchronously, so they exist before onCreate
            // returns.
            supportFragmentManager.beginTransaction()
                .add(R.id.commentsListContainer, CommentsListFragment.newThreadInstance(networkEid, parentEid, commentEid))
                .add(R.id.composeCommentContainer, composer)
                .commitNow()
        }
    }

    /**
     * Up just finishes, returning to whichever screen started the thread rather than to a fixed
     * parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val NETWORK_EID = "NETWORK_EID"
        private const val COMMENT_EID = "COMMENT_EID"
        private const val PARENT_EID = "PARENT_EID"
        private const val OPEN_KEYBOARD = "OPEN_KEYBOARD"

        /** The thread of [commentEid], a comment on [parentEid]; [openKeyboard] starts a reply at once. */
        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, commentEid: String, parentEid: String, openKeyboard: Boolean): Intent =
            Intent(context, ThreadsDetailActivity::class.java)
                .putExtra(NETWORK_EID, networkEid)
                .putExtra(COMMENT_EID, commentEid)
                .putExtra(PARENT_EID, parentEid)
                .putExtra(OPEN_KEYBOARD, openKeyboard)
    }
}
