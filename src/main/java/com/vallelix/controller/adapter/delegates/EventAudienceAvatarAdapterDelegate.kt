/*
 * Shows each EventAudienceAvatar in a DelegatableAdapter list as a round avatar loaded by Glide.
 * The adapter picks this delegate for any such item and wraps the inflated ImageView in a holder.
 * Each bind reloads the image and points the tap at the item now shown.
 */
package com.vallelix.controller.adapter.delegates

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.api.GlideApp
import com.vallelix.extensions.inflater
import com.vallelix.ui.models.EventAudienceAvatar
import nl.vallelix.spar.R

/** An attendee's avatar in an event's audience row; a tap calls [onClick]. */
class EventAudienceAvatarAdapterDelegate(
    private val onClick: (EventAudienceAvatar) -> Unit,
) : AdapterDelegate<EventAudienceAvatar, EventAudienceAvatarAdapterDelegate.ViewHolder> {

    override fun getViewType(): Int = EventAudienceAvatar::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is EventAudienceAvatar

    /**
     * The layout's root must be an ImageView; any other root fails this cast when the holder is
     * made.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(parent.context.inflater.inflate(R.layout.item_event_audience_avatar, parent, false) as ImageView)

    override fun onBindViewHolder(item: EventAudienceAvatar, holder: ViewHolder) {
        holder.avatar.contentDescription = item.name
        GlideApp.with(holder.avatar).load(item.avatarUrl).placeholder(R.drawable.icons_user_avatar_placeholder).circleCrop().into(holder.avatar)
        holder.avatar.setOnClickListener { onClick(item) }
    }

    class ViewHolder(val avatar: ImageView) : RecyclerView.ViewHolder(avatar)
}
