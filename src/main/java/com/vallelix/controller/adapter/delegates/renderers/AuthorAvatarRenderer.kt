/*
 * Loads an avatar into the AvatarImageView's Glide target, picking one of three sources. The
 * choice follows a fixed precedence: a failed post, then a known author, then a placeholder.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView

import com.vallelix.api.GlideApp
import com.vallelix.ui.models.HasAuthor
import com.vallelix.ui.models.HasAvatar
import com.vallelix.ui.models.HasPostingFailed
import com.vallelix.ui.view.imageView.AvatarImageView

import nl.vallelix.spar.R

class AuthorAvatarRenderer<in T>(
    private val layout: View,
    private val messageAvatarImageView: AvatarImageView,
    private val messageHeaderTextView: TextView?
) : Renderer<T> where T : HasAvatar, T : HasAuthor {

    override fun render(item: T) {
        // The failure check applies only to items that also implement HasPostingFailed. When it
        // holds, the alert drawable wins even if an author is known.
        if (item is HasPostingFailed && item.isPostingFailed) {
            GlideApp.with(layout).load(R.drawable.avatar_alert).into(messageAvatarImageView.target)
        } else if (item.authorEid != null) {
            // When the author is known, their avatar is loaded with circle cropping, and the
            // placeholder is shown while it loads.
            GlideApp
                .with(layout)
                .load(item.authorAvatar)
                .placeholder(R.drawable.icons_user_avatar_placeholder)
                .circleCrop()
                .into(messageAvatarImageView.target)
        } else {
            GlideApp
                .with(layout)
                .load(R.drawable.icons_user_avatar_placeholder)
                .into(messageAvatarImageView.target)
            // The header text is cleared only in this no-author branch, and only if a header view
            // was supplied.
            messageHeaderTextView?.text = ""
        }
    }

}
