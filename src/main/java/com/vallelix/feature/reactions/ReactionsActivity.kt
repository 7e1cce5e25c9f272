/*
 * Lists who reacted to one message. Tabs are built from the counts passed in the intent: an "all"
 * tab with the total, then one tab for each reaction type whose count is above zero. Selecting a
 * tab fetches that type's reactors from the repository (null type for all) and replaces the list.
 * A new fetch cancels the old one, so only the chosen tab fills the list. Tapping a person opens
 * their profile. Callers build the intent with getReactionsIntent, and the NETWORK_EID,
 * MESSAGE_EID and COUNTS extras must be present.
 */
package com.vallelix.feature.reactions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.controller.adapter.delegates.UserAdapterDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.domain.ReactableModel.ReactionType
import com.vallelix.storage.repository.MessageDetailRepository
import com.vallelix.ui.models.UserUiModel
import com.vallelix.util.NetworkColorUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityReactionsBinding

/** Who reacted to a message: a tab for all reactions and one per reaction type given, each listing its people. */
class ReactionsActivity : AppCompatActivity() {

    /**
     * Travels in the intent as a single Parcelable extra. The `when` in `of` must cover every
     * ReactionType, so adding a type fails to compile until it gets a branch here and in `label`.
     */
    @Parcelize
    data class ReactionsCount(val like: Int, val love: Int, val celebrate: Int, val laugh: Int, val surprised: Int, val sad: Int) : Parcelable {
        fun of(type: ReactionType): Int = when (type) {
            ReactionType.LIKE -> like
            ReactionType.LOVE -> love
            ReactionType.CELEBRATE -> celebrate
            ReactionType.LAUGH -> laugh
            ReactionType.SURPRISED -> surprised
            ReactionType.SAD -> sad
        }
    }

    @Inject lateinit var repository: MessageDetailRepository

    private val adapter = DelegatableAdapter()
    private var loading: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        val binding = ActivityReactionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.REACTIONS_TITLE)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)

        val networkEid = intent.getStringExtra(NETWORK_EID)!!
        val messageEid = intent.getStringExtra(MESSAGE_EID)!!
        // Each !! here throws when its extra is missing.
        val counts = intent.getParcelableExtra<ReactionsCount>(COUNTS)!!
        // The list has one kind of row, a user; a tap opens that user's profile in this network.
        adapter.addDelegate(UserAdapterDelegate(UserListAdapter.ItemType.USERS) { startActivity(UserActivity.getStartIntent(this, networkEid, it.eid)) })
        binding.reactorsRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.reactorsRecyclerView.adapter = adapter

        // Types keep enum order. For example, like 3, love 0 and sad 2 give the types LIKE and
        // SAD, a total of 5, and three tabs: all with 5, then the like label with 3 and the sad
        // label with 2.
        val types = ReactionType.values().filter { counts.of(it) > 0 }
        val total = types.sumOf { counts.of(it) }
        binding.reactionsTabLayout.addTab(binding.reactionsTabLayout.newTab().setText(getString(R.string.REACTIONS_ALL, total)))
        // Each type tab carries its type as a tag; the all tab has none, so its null tag loads
        // every reactor.
        types.forEach { binding.reactionsTabLayout.addTab(binding.reactionsTabLayout.newTab().setText("${label(it)} ${counts.of(it)}").setTag(it)) }
        // Reselecting the current tab does nothing, so it does not fetch again.
        binding.reactionsTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = load(networkEid, messageEid, tab.tag as ReactionType?)
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // The listener is added after the tabs, so the all list is loaded here directly.
        load(networkEid, messageEid, null)
    }

    /**
     * Lookups run in the activity's lifecycle scope. A reactor without a name is shown with an
     * empty string.
     */
    private fun load(networkEid: String, messageEid: String, type: ReactionType?) {
        loading?.cancel()
        loading = lifecycleScope.launch {
            runCatching { repository.getReactions(networkEid, messageEid, type) }
                .onSuccess { reactors -> adapter.setItems(reactors.map { UserUiModel(it.eid, it.fullName.orEmpty()) }) }
                .onFailure { ErrorHandler.handleError(this@ReactionsActivity, it) }
        }
    }

    /**
     * Maps each type to its string resource; the result is used in the type tab texts.
     */
    private fun label(type: ReactionType): String = getString(
        when (type) {
            ReactionType.LIKE -> R.string.REACTION_LIKE
            ReactionType.LOVE -> R.string.REACTION_LOVE
            ReactionType.CELEBRATE -> R.string.REACTION_CELEBRATE
            ReactionType.LAUGH -> R.string.REACTION_LAUGH
            ReactionType.SURPRISED -> R.string.REACTION_SURPRISED
            ReactionType.SAD -> R.string.REACTION_SAD
        }
    )

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Extra keys shared by getReactionsIntent and onCreate.
     */
    companion object {
        private const val NETWORK_EID = "NETWORK_EID"
        private const val MESSAGE_EID = "MESSAGE_EID"
        private const val COUNTS = "REACTIONS_COUNT"
        private const val CONTENT_TYPE = "CONTENT_TYPE"

        /** [contentType] names the kind of message ("Update", "Comment"...). */
        @JvmStatic
        fun getReactionsIntent(context: Context, networkEid: String, messageEid: String, reactionsCount: ReactionsCount, contentType: String): Intent =
            Intent(context, ReactionsActivity::class.java)
                .putExtra(NETWORK_EID, networkEid)
                .putExtra(MESSAGE_EID, messageEid)
                .putExtra(COUNTS, reactionsCount)
                .putExtra(CONTENT_TYPE, contentType)
    }
}
