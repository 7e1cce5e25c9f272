package com.vallelix.feature.event.detail

import android.content.Context
import android.widget.LinearLayout
import nl.vallelix.spar.R

/** How many attendees' avatars fit in the attendee row: the screen's width less the row's margins, by avatar. */
class AvatarCalculatorDelegate(private val context: Context, private val layoutParams: LinearLayout.LayoutParams) {

    fun calculateAvatarCount(): Int {
        val width = context.resources.displayMetrics.widthPixels - layoutParams.marginStart - layoutParams.marginEnd
        return width / context.resources.getDimensionPixelSize(R.dimen.event_audience_avatar_size)
    }
}
