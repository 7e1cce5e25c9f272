/*
 * Keeps a thread's state in LiveData and applies every change through update. A conversation is
 * shown either by eid with initConversation or from users with loadOrStartConversationWithUsers.
 * loadMessages pages messages into pages, counting with page, and rebuilds all the UI models from
 * that list. A collector started at construction reacts to the repository's conversation changes.
 * It reloads the newest page, or, for a local conversation, looks again for the server one.
 */
package com.vallelix.feature.conversations.thread

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.feature.conversations.newLocalConversation
import com.vallelix.feature.conversations.toUiModel
import com.vallelix.module.data.model.api.response.ChatMessageResponse
import com.vallelix.module.data.model.api.response.ConversationResponse
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.FileUtils
import com.vallelix.viewmodel.rx.OneShot
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation: the conversation, its messages page by page (newest first), and the options' actions.
 * Messages are sent by the thread's composer; the repository's emitter then reloads the newest page, and
 * a conversation started from one user becomes the real one once its first message created it.
 */
class ConversationThreadViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    private val networkRepository: NetworkRepositoryCo,
    private val userRepository: UserRepository,
    private val strings: StringProvider,
) : ViewModel() {
    /**
     * The LiveData starts with a value, so the state.value!! reads below never see null.
     */
    private val state = MutableLiveData(
        ConversationThreadState(
            conversation = null, conversationParticipants = emptyList(), isNextPageLoading = false, error = false,
            upgradeToRealConversation = OneShot.empty(), leaveConversation = OneShot.empty(),
            openUserProfile = OneShot.empty(), markAsRead = OneShot.empty(), openConversationSettings = OneShot.empty()
        )
    )
    val viewState: LiveData<ConversationThreadState> = state

    /**
     * Read on each access, so every call uses the network that is active at that moment.
     */
    private val networkEid: String get() = networkRepository.getActiveNetwork()?.eid.orEmpty()
    /**
     * The current user's eid, fetched on the first message load and used to mark own messages.
     */
    private var me: String? = null
    /**
     * The users a conversation was started from, kept so the collector can look the conversation
     * up again.
     */
    private var startUsers: List<String> = emptyList()
    private var page = 0
    /**
     * Raw messages of all loaded pages, newest first. UI models are rebuilt from the whole list
     * because each message's grouping depends on its neighbours.
     */
    private var pages: List<ChatMessageResponse> = emptyList()
    private var loading: Job? = null

    /**
     * Changes are ignored until a conversation is shown. For a local conversation, any change
     * triggers a lookup, since its first message may have just created it; otherwise only this
     * conversation's eid reloads the newest page.
     */
    init {
        viewModelScope.launch {
            chatRepository.conversationChanges.collect { eid ->
                val conversation = state.value!!.conversation ?: return@collect
                if (conversation.isNewLocalConversation) findOrStart(startUsers) else if (eid == conversation.eid) loadMessages(eid, false)
            }
        }
    }

    fun initConversation(conversationEid: String) {
        viewModelScope.launch {
            try {
                show(chatRepository.getConversation(networkEid, conversationEid))
            } catch (e: Exception) {
                // On failure the error flag is set and any conversation already shown is kept.
                update { copy(error = true) }
            }
        }
    }

    /** The conversation with these users: the existing one, a new local one for one user, else a new one on the server. */
    fun loadOrStartConversationWithUsers(userEids: ArrayList<String>) {
        startUsers = userEids
        viewModelScope.launch { findOrStart(userEids) }
    }

    /**
     * Three cases. A found conversation with a non-empty eid is used as it is. With one user, a
     * local conversation is shown instead, named from the found participant if any, and no
     * messages load. With two or more users and nothing usable found, the server creates the
     * conversation.
     */
    private suspend fun findOrStart(userEids: List<String>) {
        try {
            val found = chatRepository.findConversationWith(networkEid, userEids)
            val conversation = when {
                found != null && found.eid.isNotEmpty() -> found
                userEids.size == 1 -> {
                    val user = found?.participants?.firstOrNull()
                    update { copy(conversation = newLocalConversation(userEids[0], user?.fullName), conversationParticipants = listOfNotNull(user)) }
                    return
                }
                else -> chatRepository.createConversation(networkEid, userEids)
            }
            show(conversation)
            // Emitted on every path that reaches here, including an already existing conversation,
            // giving the screen the server eid.
            update { copy(upgradeToRealConversation = OneShot(conversation.eid)) }
            loadMessages(conversation.eid, false)
        } catch (e: Exception) {
            update { copy(error = true) }
        }
    }

    private fun show(conversation: ConversationResponse) =
        update { copy(conversation = conversation.toUiModel(strings), conversationParticipants = conversation.participants, error = false) }

    /** The newest page again, or ([nextPage]) the page of older messages after those shown. */
    fun loadMessages(conversationEid: String, nextPage: Boolean) {
        // A next-page request is dropped while any load runs or when there is no more. A
        // newest-page reload instead cancels whatever is running, including a next-page load.
        if (nextPage && (loading?.isActive == true || !state.value!!.hasMore)) return
        loading?.cancel()
        // With page 3 shown, the next page is 4. A reload asks for page 1 and replaces pages with
        // it, dropping the older pages.
        val next = if (nextPage) page + 1 else 1
        update { if (nextPage) copy(isNextPageLoading = true) else copy(isLoading = true) }
        loading = viewModelScope.launch {
            try {
                if (me == null) me = withContext(Dispatchers.IO) { userRepository.getCurrentUserEid() }
                val answer = chatRepository.getMessages(networkEid, conversationEid, next, PAGE_SIZE)
                // page and pages advance only after a successful answer, so a failed load keeps
                // what was shown.
                page = next
                pages = if (nextPage) pages + answer.items else answer.items
                update { copy(messages = toUiModels(pages), hasMore = answer.hasMore, isLoading = false, isNextPageLoading = false, error = false) }
            } catch (e: Exception) {
                update { copy(isLoading = false, isNextPageLoading = false, error = true) }
            }
        }
    }

    fun openUserProfile(conversationEid: String) {
        // Acts only on the conversation being shown, and only if it has another user; otherwise it
        // does nothing.
        val conversation = state.value!!.conversation?.takeIf { it.eid == conversationEid } ?: return
        val userEid = conversation.otherUserEid ?: return
        update { copy(openUserProfile = OneShot(networkEid to userEid)) }
    }

    fun openConversationSettings() = update { copy(openConversationSettings = OneShot(networkEid)) }

    fun leaveConversation(conversationEid: String) {
        viewModelScope.launch {
            try {
                chatRepository.leaveConversation(networkEid, conversationEid)
                update { copy(leaveConversation = OneShot(Unit)) }
            } catch (e: Exception) {
                update { copy(error = true) }
            }
        }
    }

    /**
     * LiveData's value is set on the main thread, and viewModelScope runs its coroutines there
     * too.
     */
    private fun update(change: ConversationThreadState.() -> ConversationThreadState) {
        state.value = state.value!!.change()
    }

    /**
     * The list is newest first, so index + 1 is the older message and index - 1 the newer one. A
     * day separator appears when a message's local day differs from the older message's; the
     * oldest message always gets one, because olderDay is null for it. Grouping with the older
     * message also requires the same day, so a day break always splits the group.
     */
    private fun toUiModels(messages: List<ChatMessageResponse>): List<ConversationMessageUiModel> =
        messages.mapIndexed { index, message ->
            val older = messages.getOrNull(index + 1)
            val newer = messages.getOrNull(index - 1)
            // Timestamps are parsed as offset date-times and shown in the device's zone. A null
            // createdAt gives an empty time and no separator.
            val time = message.createdAt?.let { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()) }
            val olderDay = older?.createdAt?.let { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }
            val timestamp = time?.format(TIME).orEmpty()
            // Attachments of type "image" become images; all others become files.
            val (images, files) = message.attachments.partition { it.type == "image" }
            ConversationMessageUiModel(
                eid = message.eid,
                messageKey = message.eid,
                localId = message.eid,
                type = MessageModel.Type.fromLegacy(message.type),
                beforeSeparator = time?.toLocalDate()?.takeIf { it != olderDay }?.format(DAY),
                isNextMessageSameAuthor = older != null && older.authorEid == message.authorEid && olderDay == time?.toLocalDate(),
                isPreviousMessageSameAuthor = newer != null && newer.authorEid == message.authorEid,
                me = message.authorEid == me,
                body = message.body.orEmpty(),
                senderName = message.authorName.orEmpty(),
                timestamp = timestamp,
                files = files.map {
                    // The size is rounded up to whole KB: 1 byte gives 1 KB, 1024 bytes 1 KB and
                    // 1025 bytes 2 KB.
                    AttachmentUiModel.File(
                        fileUrl = it.url, fileName = it.name, mimeType = it.mime, name = it.name,
                        size = "${(it.size + 1023) / 1024} KB", thumbnailResId = FileUtils.getIconForMimeType(it.mime).smallIconResId
                    )
                },
                images = images.map { AttachmentUiModel.Image(it.url, it.name, it.url, it.url, it.url, 0f, 0f, timestamp) },
            )
        }

    private companion object {
        const val PAGE_SIZE = 20
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        /**
         * A locale-dependent medium date, used for the day separators.
         */
        val DAY: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    }
}
