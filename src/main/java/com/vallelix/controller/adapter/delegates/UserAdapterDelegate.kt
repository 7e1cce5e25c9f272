/*
 * A RecyclerView delegate that binds UserUiModel items to rows and sends taps to one callback. The
 * row layout is picked once from itemType: the chip layout for SELECTED, and the plain row for any
 * other value. The constructor, the listener property and setListener all write the same
 * selectAction field. Each bound row reads that field only when it is tapped, so a listener set
 * after binding still applies. With no listener set, a tap does nothing.
 */
package com.vallelix.controller.adapter.delegates

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.extensions.inflater
import com.vallelix.ui.models.UserUiModel
import nl.vallelix.spar.R

/** A user row (a chip for a selected user); a tap hands the user to [selectAction]. */
class UserAdapterDelegate(
    private val itemType: UserListAdapter.ItemType = UserListAdapter.ItemType.MENTIONS,
    private var selectAction: ((UserUiModel) -> Unit)? = null,
) : AdapterDelegate<UserUiModel, UserAdapterDelegate.ViewHolder> {

    /** What a tap on a row does (the same as [setListener]). */
    var listener: ((UserUiModel) -> Unit)?
        get() = selectAction
        /**
         * A plain setter here would compile to the same JVM signature as setListener(Function1)
         * below, so it needs a different JVM name to avoid the clash.
         */
        @JvmName("setListenerOrNull") set(value) {
            selectAction = value
        }

    fun setListener(user: (UserUiModel) -> Unit) {
        selectAction = user
    }

    /**
     * Delegates with different itemType values get view types that differ by their enum ordinals,
     * so rows built from the two layouts are never recycled into each other.
     */
    override fun getViewType(): Int = UserUiModel::class.java.hashCode() + itemType.ordinal

    override fun isForViewType(item: Any, position: Int): Boolean = item is UserUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder = ViewHolder(
        parent.context.inflater.inflate(
            if (itemType == UserListAdapter.ItemType.SELECTED) R.layout.item_user_selected else R.layout.item_user, parent, false
        )
    )

    override fun onBindViewHolder(item: UserUiModel, holder: ViewHolder) = holder.bind(item)

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.userNameTextView)

        fun bind(user: UserUiModel) {
            name.text = user.name
            // The lambda reads selectAction when the tap happens, not when the row is bound.
            itemView.setOnClickListener { selectAction?.invoke(user) }
        }
    }
}
