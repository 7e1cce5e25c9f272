/*
 * Shows the relative creation time from DateUtil and toggles the edited label and its divider
 * together. The optional lock icon follows isLocked.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.ui.models.HasTimestamp
import com.vallelix.util.DateUtil

/** The time since a message was posted, its "edited" label and, for a locked message, the lock icon. */
class TimestampRenderer(
    private val timestampView: TextView,
    private val isEditedTextView: TextView,
    private val isEditedDividerTextView: TextView,
    private val lockedIndicator: ImageView? = null,
    private val isEndedDividerTextView: TextView? = null,
    private val isEndedTextView: TextView? = null,
    private val dateUtil: DateUtil,
) : Renderer<HasTimestamp> {

    override fun render(item: HasTimestamp) {
        timestampView.text = dateUtil.timeSince(item.createdAt)
        isEditedTextView.isVisible = item.isEdited
        isEditedDividerTextView.isVisible = item.isEdited
        lockedIndicator?.isVisible = item.isLocked
        // The ended label and its divider are always hidden here, whatever the item.
        isEndedDividerTextView?.isVisible = false
        isEndedTextView?.isVisible = false
    }
}
