/*
 * Shows the placeholder avatar for an anonymized author; any other author is passed to an
 * AuthorAvatarRenderer built over the same views.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import com.vallelix.api.GlideApp
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.HasAuthorState
import com.vallelix.ui.view.imageView.AvatarImageView
import nl.vallelix.spar.R

/** A user author's avatar: the placeholder for an anonymized (deleted) user, else their picture. */
class UserAuthorAvatarRenderer<in T : HasAuthorState>(
    contentContainer: View,
    private val avatarImageView: AvatarImageView,
    authorNameView: TextView?,
) : Renderer<T> {

    /**
     * Built once and reused for every render.
     */
    private val authorRenderer = AuthorAvatarRenderer<T>(contentContainer, avatarImageView, authorNameView)

    override fun render(item: T) {
        // The placeholder is loaded through Glide, so it replaces any request already aimed at
        // this avatar.
        if (item.authorState == AuthorState.ANONYMIZED) {
            GlideApp.with(avatarImageView).load(R.drawable.icons_user_avatar_placeholder).into(avatarImageView.target)
        } else {
            authorRenderer.render(item)
        }
    }
}
