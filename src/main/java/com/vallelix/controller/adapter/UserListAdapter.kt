package com.vallelix.controller.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.PronounsResponse
import com.vallelix.module.data.model.api.response.UserResponse
import nl.vallelix.vallelix.databinding.ItemUserListBinding

/**
 * A list of users (UserListFragment): each row shows the name, with the pronouns when the network
 * shows them, the job title, and a chat button when chat is on; [ItemType] tells how a user row looks
 * (also in the delegate-based lists). A bound row is reported to the item bound listener (paging).
 */
class UserListAdapter(
    context: Context?,
    private val onUserClick: (UserResponse) -> Unit,
    private val onChatClick: (UserResponse) -> Unit,
    private val itemType: ItemType,
    private val rsvpFilter: MessageResponse.RsvpStatus?,
    private val isChatEnabled: Boolean,
    private val isProfilePronounsEnabled: Boolean,
    private val pronouns: List<PronounsResponse.Options>?,
) : RecyclerView.Adapter<UserListAdapter.Holder>() {

    /**
     * Of these, only AUDIENCE changes this adapter's rows: it swaps the job title for the RSVP
     * answer.
     */
    enum class ItemType { MENTIONS, USERS, SELECTED, AUDIENCE, BIRTHDAYS }

    private val inflater = LayoutInflater.from(context)
    private var users: List<UserResponse> = emptyList()
    private var itemBoundListener: (Int) -> Unit = {}

    class Holder(val binding: ItemUserListBinding) : RecyclerView.ViewHolder(binding.root)

    fun setItems(users: List<UserResponse>) {
        /**
         * Redraws every row; there is no diffing here.
         */
        this.users = users
        notifyDataSetChanged()
    }

    fun setItemBoundListener(listener: (Int) -> Unit) {
        itemBoundListener = listener
    }

    override fun getItemCount() = users.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ItemUserListBinding.inflate(inflater, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = users[position]
        with(holder.binding) {
            // A label only when pronouns are on and the user's id matches an option; an unknown id
            // gives none.
            val pronoun = pronouns?.firstOrNull { it.id == user.pronouns }?.label?.takeIf { isProfilePronounsEnabled }
            // E.g. fullName "Sam" and label "they" give "Sam (they)"; without a label just "Sam";
            // with both null, empty text.
            userListNameTextView.text = listOfNotNull(user.fullName, pronoun?.let { "($it)" }).joinToString(" ")
            // an audience row tells the answer given; other rows the job title
            userListSubtitleTextView.text = if (itemType == ItemType.AUDIENCE) rsvpFilter?.name.orEmpty() else user.jobTitle.orEmpty()
            // Anonymized users get no chat button, even with chat on.
            userListChatButton.isVisible = isChatEnabled && !user.isAnonymized
            userListChatButton.setOnClickListener { onChatClick(user) }
            root.setOnClickListener { onUserClick(user) }
        }
        // Reported on every bind, so a listener watching for positions near the end can load the
        // next page.
        itemBoundListener(position)
    }
}
