/*
 * Shows a paged list of one network's users. The collection (group members, RSVP audience,
 * reactors, likers and others) is fixed by the arguments a companion factory writes. onCreate
 * reads those arguments. onViewCreated waits for the active network, the feature toggles and the
 * pronoun options, then builds the adapter and calls init; only then does the fragment start
 * observing. Every UiState, from UserListViewModel or the activity-scoped SearchViewModel, arrives
 * in onChanged. It switches between list, empty view and progress indicators, and passes search
 * terms back to UserListViewModel, which also gets a request for the next page whenever a row near
 * the end is bound.
 */
package com.vallelix.feature.user.list

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.controller.adapter.UserListAdapter.ItemType
import com.vallelix.error.ErrorHandler
import com.vallelix.feature.conversations.thread.ConversationThreadActivity
import com.vallelix.feature.event.audience.OnAudienceRefreshListener
import com.vallelix.feature.search.SearchActivity
import com.vallelix.feature.search.SearchViewModel
import com.vallelix.feature.settings.profile.selection.pronouns.PronounsRepository
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.api.response.MessageResponse.RsvpStatus
import com.vallelix.module.data.model.api.response.PronounsResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.domain.ReactableModel.ReactionType
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.event.user.UserListEvents
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.search.SearchUiState
import com.vallelix.usecase.GetUsersUseCase.UsersCollectionType
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event.SimpleEvent
import com.vallelix.util.NetworkColorUtils
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentUserListBinding

/**
 * Acts as its own Observer so that the list's state stream and the shared search state stream both
 * feed the single when in onChanged.
 */
class UserListFragment : Fragment(), Observer<UiState> {
    private val binding: FragmentUserListBinding by ViewBindingDelegate(FragmentUserListBinding::bind)

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var networkRepositoryCo: NetworkRepositoryCo

    @Inject
    lateinit var pronounsRepository: PronounsRepository

    @Inject
    lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    /**
     * Assigned in onViewCreated; onResume and the swipe-to-refresh lambda read it, so neither may
     * run before the view is created.
     */
    private lateinit var userListViewModel: UserListViewModel
    private lateinit var networkEid: String
    /**
     * Only getAudienceMembersInstance stores a status, so a non-null value marks an audience list
     * and enables the audience listener callbacks.
     */
    private var rsvpFilter: RsvpStatus? = null
    private var parentEid: String? = null
    private var groupEid: String? = null
    private lateinit var collectionType: UsersCollectionType
    private lateinit var adapter: UserListAdapter
    /**
     * Held only between onAttach and onDetach, and only when the host context implements the
     * interface.
     */
    private var onAudienceRefreshListener: OnAudienceRefreshListener? = null
    private val horizontalProgressBar: ProgressBar get() = binding.horizontalProgressBar
    /**
     * Chooses between the group-scoped people search and the plain user search in
     * onOptionsItemSelected.
     */
    private var isPeopleSearch: Boolean = false
    /**
     * Only getInstance writes this flag; every other factory leaves it false, and it is passed to
     * the adapter.
     */
    private var isChatEnabled: Boolean = false

    /**
     * A host activity that implements this receives the server-side total from each Success state,
     * not the number of rows loaded so far.
     */
    interface FragmentTitleUpdatable {
        fun onTabItemsCountUpdated(
            fragment: Fragment,
            count: Int,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        arguments?.let {
            // Every instance must come from a companion factory: a missing network eid throws
            // here, and a missing collection type leaves the lateinit unset.
            networkEid = it.getString(EXTRA_NETWORK_EID)!!
            collectionType = it.getSerializable(EXTRA_USER_COLLECTION_TYPE) as UsersCollectionType
            groupEid = it.getString(EXTRA_GROUP_EID)
            parentEid = it.getString(EXTRA_GROUP_MESSAGE_EID)
            // Stays null for every factory except the audience one; as a nullable cast, a missing
            // key does not throw.
            rsvpFilter = it.getSerializable(EXTRA_STATUS) as RsvpStatus?
            isPeopleSearch = it.getBoolean(EXTRA_FROM_PEOPLE_SEARCH, false)
            isChatEnabled = it.getBoolean(EXTRA_CHAT_ENABLED, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = binding.root

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Scoped to this fragment, so the view model and its loaded pages survive view recreation
        // while the fragment lives.
        userListViewModel = ViewModelProvider(this, viewModelFactory)[UserListViewModel::class.java]
        // Runs in the view lifecycle scope, so destroying the view cancels the wait, and the
        // adapter and observers are never set up on a dead view.
        viewLifecycleOwner.lifecycleScope.launch {
            val network = networkRepositoryCo.activeNetworkFlow.first()
            val allToggles = featureToggleRepositoryCo.combinedTogglesFlow.first()
            // Pronouns are shown only when both the global toggle and the active network's own
            // flag are on; a null network flag counts as off.
            val isProfilePronounsEnabled = allToggles.pronouns && network.pronounsEnabled == true
            // firstOrNull yields null if the flow completes without emitting, and the adapter then
            // receives no pronoun options.
            val pronouns = pronounsRepository.getPronounsListFlow(null).firstOrNull()
            initUserListAdapter(isProfilePronounsEnabled, pronouns)
            // Must follow initUserListAdapter, because init registers the observers and onChanged
            // writes to the adapter on the first Success.
            init()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                activity?.let {
                    val intent =
                        if (isPeopleSearch) {
                            // A people search also receives groupEid, which is null except in
                            // group-member lists.
                            SearchActivity.getPeopleSearchIntent(it, networkEid, groupEid)
                        } else {
                            SearchActivity.getUserSearchIntent(it, networkEid)
                        }
                    startActivity(intent)
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Reports the search action as consumed; any other item falls through to the default
        // handling.
        return true
    }

    override fun onAttach(context: Context) {
        // Injection happens before super.onAttach, so the injected repositories and factory are
        // ready for every later callback.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        // The audience callback is optional: a host that does not implement it simply gets no
        // counts.
        if (context is OnAudienceRefreshListener) {
            onAudienceRefreshListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        onAudienceRefreshListener = null
    }

    override fun onResume() {
        super.onResume()
        userListViewModel.onResume()
    }

    override fun onChanged(uiState: UiState) {
        when (uiState) {
            is UserListUiState.Loading -> {
                // While the swipe gesture shows its own spinner, the horizontal bar stays hidden,
                // so the screen never shows two loading indicators.
                if (!binding.swipeRefreshLayout.isRefreshing) horizontalProgressBar.isVisible = true
            }
            is UserListUiState.Success -> {
                // Replaces the adapter's items with the full list held in the state, not just the
                // newest page.
                adapter.setItems(uiState.users)
                // The audience listener gets the loaded row count, while the tab title gets
                // uiState.total; with 20 of 57 users loaded, these are 20 and 57.
                sendToAudienceListener(uiState.users.size)
                (activity as? FragmentTitleUpdatable)?.onTabItemsCountUpdated(this, uiState.total)

                binding.userListRecyclerView.isVisible = true
                binding.emptyStateNestedScrollView.isGone = true
                binding.swipeRefreshLayout.isRefreshing = false
                horizontalProgressBar.isGone = true
            }
            is UserListUiState.AllUsersLoaded -> {
                // Only stops the indicators; the rows already shown stay as they are.
                binding.swipeRefreshLayout.isRefreshing = false
                horizontalProgressBar.isGone = true
                // The lazy-load listener stays: the view model ignores it once every user is loaded,
                // and a refresh or a new search pages from the start again.
            }
            is UserListUiState.Empty -> {
                binding.swipeRefreshLayout.isRefreshing = false
                horizontalProgressBar.isGone = true
                // Without an override, the empty view keeps whatever description it already holds.
                uiState.descriptionOverride?.let {
                    binding.userListEmptyView.emptyDescriptionTextView.text = it
                }

                binding.userListRecyclerView.isGone = true
                binding.emptyStateNestedScrollView.isVisible = true
                // Reports zero to the audience listener so its count for this status is reset.
                sendToAudienceListener(0)
            }
            is UserListUiState.Error -> {
                // Stops the indicators but keeps the current list or empty view visible, and
                // passes the throwable to the shared error handler.
                binding.swipeRefreshLayout.isRefreshing = false
                horizontalProgressBar.isGone = true
                ErrorHandler.handleError(activity, uiState.throwable)
            }
            is UserListUiState.DisplayTerms -> {
                // Unlike Error, this does not reset the swipe spinner or the horizontal bar.
                ErrorHandler.handleError(activity, uiState.apiError)
            }
            is SearchUiState.Search -> {
                // These states come from the activity's SearchViewModel; the fragment only
                // forwards the term to its own view model, which does the filtering.
                userListViewModel.search(uiState.searchTerm)
            }
            is SearchUiState.ClearedSearch -> {
                userListViewModel.clearSearch()
            }
        }
    }

    /**
     * Calls back only when a host listener exists and this is an audience list; the count is
     * reported under the list's RSVP status.
     */
    private fun sendToAudienceListener(count: Int) {
        onAudienceRefreshListener?.let {
            rsvpFilter?.let { rsvpStatus -> it.onRefresh(rsvpStatus, count) }
        }
    }

    private fun setupViews() {
        NetworkColorUtils.setDefaultProgressBarColor(horizontalProgressBar)
        horizontalProgressBar.isGone = true
        // The lambda reads userListViewModel only when the user swipes, so the listener can be set
        // before the view model is assigned.
        binding.swipeRefreshLayout.setOnRefreshListener { userListViewModel.onSwipeToRefresh() }
    }

    private fun init() {
        // Hands every argument read in onCreate to the view model before anything observes it.
        userListViewModel.init(collectionType, networkEid, groupEid, parentEid, rsvpFilter)
        // Registered against viewLifecycleOwner, so updates stop when the view is destroyed and
        // resume with a fresh observer on recreation.
        userListViewModel.observeUiState(viewLifecycleOwner, this)
        userListViewModel.observeEvents(
            viewLifecycleOwner,
            EventObserver { event ->
                when (event) {
                    is UserListEvents.NavigateToUserDetail -> startActivity(UserActivity.getStartIntent(requireContext(), event.networkId, event.eid))
                    is UserListEvents.BlockNavigateToAnonymizedUser -> Toast.makeText(requireContext(), R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_SHORT).show()
                    is UserListEvents.NavigateToConversation -> startActivity(ConversationThreadActivity.getConversationWithUsersIntent(requireContext(), listOf(event.recipientEid)))
                }
            },
        )

        // Listen to external changes to SearchUiState
        ViewModelProvider(requireActivity(), viewModelFactory)[SearchViewModel::class.java].observeUiState(viewLifecycleOwner, this)
    }

    private fun initUserListAdapter(
        isProfilePronounsEnabled: Boolean,
        pronouns: List<PronounsResponse.Options>?,
    ) {
        val itemType =
            when (collectionType) {
                // Only audience and birthday collections get their own row layout; every other
                // collection type uses the plain user row.
                UsersCollectionType.AUDIENCE -> ItemType.AUDIENCE
                UsersCollectionType.BIRTHDAYS -> ItemType.BIRTHDAYS
                else -> ItemType.USERS
            }

        val layoutManager = LinearLayoutManager(context)
        adapter =
            UserListAdapter(
                context = context,
                onUserClick = { user -> manageUserClick(user, itemType) },
                onChatClick = { user -> manageChatClick(user, itemType) },
                itemType = itemType,
                rsvpFilter = rsvpFilter,
                isChatEnabled = isChatEnabled,
                isProfilePronounsEnabled = isProfilePronounsEnabled,
                pronouns = pronouns,
            )

        adapter.setItemBoundListener { boundPosition ->
            // Find more when we're five from the end
            if (adapter.itemCount - boundPosition < LAZY_LOADING_TRIGGER) {
                userListViewModel.onLazyLoadTriggered()
            }
        }

        binding.userListRecyclerView.apply {
            // Declares that item changes do not resize the RecyclerView itself.
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
            // fragment's field is qualified explicitly.
            adapter = this@UserListFragment.adapter
        }
    }

    private fun manageUserClick(
        user: UserResponse,
        itemType: ItemType,
    ) {
        // The analytics event is logged only for birthday lists; navigation itself is decided by
        // the view model, which emits a UserListEvents value.
        if (itemType == ItemType.BIRTHDAYS) analyticsWrapper.logEvent(SimpleEvent("Visit birthday person's timeline"))
        userListViewModel.onUserClicked(user)
    }

    private fun manageChatClick(
        user: UserResponse,
        itemType: ItemType,
    ) {
        // Logs only for birthday lists, then leaves it to the view model whether to emit a
        // NavigateToConversation event.
        if (itemType == ItemType.BIRTHDAYS) analyticsWrapper.logEvent(SimpleEvent("Open chat with birthday person"))
        userListViewModel.onChatClicked(user)
    }

    companion object {
        /**
         * Bundle keys shared by the factories below and onCreate; a renamed key must be changed in
         * both places.
         */
        private const val EXTRA_NETWORK_EID = "NETWORK_EID"
        private const val EXTRA_USER_COLLECTION_TYPE = "USER_COLLECTION_TYPE"
        private const val EXTRA_STATUS = "STATUS"
        private const val EXTRA_GROUP_MESSAGE_EID = "MESSAGE_EID"
        private const val EXTRA_GROUP_EID = "GROUP_EID"
        private const val EXTRA_REACTION_TYPE = "EXTRA_REACTION_TYPE"
        private const val EXTRA_CHAT_ENABLED = "EXTRA_CHAT_ENABLED"
        private const val EXTRA_FROM_PEOPLE_SEARCH = "FROM_PEOPLE_SEARCH"
        /**
         * Used in the item-bound listener: loading starts once fewer than this many items remain
         * from the bound position to the end.
         */
        private const val LAZY_LOADING_TRIGGER = 5

        @JvmStatic
        fun getGroupMembersInstance(
            networkEid: String,
            groupEid: String,
            fromPeopleSearch: Boolean = false,
        ): UserListFragment =
            UserListFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(EXTRA_NETWORK_EID, networkEid)
                        putString(EXTRA_GROUP_EID, groupEid)
                        // Group lists are the only ones besides network lists that store the
                        // people-search flag, and the only ones that store a group eid.
                        putSerializable(EXTRA_USER_COLLECTION_TYPE, UsersCollectionType.GROUP_MEMBERS)
                        putBoolean(EXTRA_FROM_PEOPLE_SEARCH, fromPeopleSearch)
                    }
            }

        @JvmStatic
        fun getAudienceMembersInstance(
            networkId: String,
            messageEid: String,
            status: RsvpStatus,
        ): UserListFragment {
            // The only factory that sets a status, so only audience lists report counts to
            // OnAudienceRefreshListener.
            return UserListFragment().apply {
                arguments =
                    bundleOf(
                        EXTRA_NETWORK_EID to networkId,
                        EXTRA_GROUP_MESSAGE_EID to messageEid,
                        EXTRA_USER_COLLECTION_TYPE to UsersCollectionType.AUDIENCE,
                        EXTRA_STATUS to status,
                    )
            }
        }

        @JvmStatic
        fun getNetworkUsersInstance(
            networkEid: String,
            fromPeopleSearch: Boolean = false,
        ): UserListFragment =
            UserListFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(EXTRA_NETWORK_EID, networkEid)
                        putSerializable(EXTRA_USER_COLLECTION_TYPE, UsersCollectionType.NETWORK)
                        putBoolean(EXTRA_FROM_PEOPLE_SEARCH, fromPeopleSearch)
                    }
            }

        @JvmStatic
        fun getBusinessUnitInstance(networkEid: String): UserListFragment =
            UserListFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(EXTRA_NETWORK_EID, networkEid)
                        putSerializable(EXTRA_USER_COLLECTION_TYPE, UsersCollectionType.BUSINESS_UNIT)
                    }
            }

        @JvmStatic
        fun getLikersInstance(
            networkId: String,
            messageEid: String?,
        ): UserListFragment =
            UserListFragment().apply {
                // messageEid may be null, which leaves parentEid null in onCreate.
                arguments =
                    bundleOf(
                        EXTRA_NETWORK_EID to networkId,
                        EXTRA_GROUP_MESSAGE_EID to messageEid,
                        EXTRA_USER_COLLECTION_TYPE to UsersCollectionType.LIKERS,
                    )
            }

        @JvmStatic
        fun getReactorsInstance(
            networkId: String,
            messageEid: String?,
            type: ReactionType? = null,
        ): UserListFragment =
            UserListFragment().apply {
                arguments =
                    bundleOf(
                        EXTRA_NETWORK_EID to networkId,
                        EXTRA_GROUP_MESSAGE_EID to messageEid,
                        EXTRA_USER_COLLECTION_TYPE to
                            when (type) {
                                // No reaction type means all reactors; this when is an expression,
                                // so a new ReactionType value must be mapped here before the code
                                // compiles.
                                null -> UsersCollectionType.REACTORS_ALL
                                ReactionType.LIKE -> UsersCollectionType.REACTORS_LIKE
                                ReactionType.LOVE -> UsersCollectionType.REACTORS_LOVE
                                ReactionType.CELEBRATE -> UsersCollectionType.REACTORS_CELEBRATE
                                ReactionType.LAUGH -> UsersCollectionType.REACTORS_LAUGH
                                ReactionType.SURPRISED -> UsersCollectionType.REACTORS_SURPRISED
                                ReactionType.SAD -> UsersCollectionType.REACTORS_SAD
                            },
                    )
            }

        @JvmStatic
        fun getAddresseesInstance(
            networkId: String,
            messageEid: String?,
            collectionType: UsersCollectionType,
        ): UserListFragment =
            UserListFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(EXTRA_NETWORK_EID, networkId)
                        putString(EXTRA_GROUP_MESSAGE_EID, messageEid)
                        // The caller picks the collection type, so the adapter's row type follows
                        // the mapping in initUserListAdapter.
                        putSerializable(EXTRA_USER_COLLECTION_TYPE, collectionType)
                    }
            }

        @JvmStatic
        fun getInstance(
            networkId: String,
            collectionType: UsersCollectionType,
            chatEnabled: Boolean,
        ): UserListFragment =
            UserListFragment().apply {
                // The only factory that can enable the chat action; the people-search flag stays
                // false, so the search action opens the plain user search.
                arguments =
                    bundleOf(
                        EXTRA_NETWORK_EID to networkId,
                        EXTRA_USER_COLLECTION_TYPE to collectionType,
                        EXTRA_CHAT_ENABLED to chatEnabled,
                    )
            }
    }
}
