package com.vallelix.ui.view.imageView

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.target.Target

/**
 * An avatar or emblem picture. It owns one Glide [target], so each new load into it replaces the one
 * still running for the previous picture.
 */
class AvatarImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /** Where Glide puts the loaded picture: `GlideApp.with(view).load(url).into(view.target)`. */
    val target: Target<Drawable> = DrawableImageViewTarget(this)
}
