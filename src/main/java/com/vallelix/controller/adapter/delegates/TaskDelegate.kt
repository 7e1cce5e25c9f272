/*
 * Renders one task as a list row with a completion checkbox, assignee avatars, an assignee count,
 * a due date and group details. Each holder sets its click handling once in init, and bind stores
 * the current task so those handlers report the row's latest item. The checkbox, a tap on the row
 * and a tap on the more icon are passed to the three constructor callbacks. bind sets every
 * visible element on every call, including clearing or hiding the optional ones, so a recycled row
 * keeps nothing from the task it showed before.
 */
package com.vallelix.controller.adapter.delegates

import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.vallelix.api.GlideApp
import com.vallelix.extensions.getInflater
import com.vallelix.extensions.isPast
import com.vallelix.extensions.setCheckedSilently
import com.vallelix.extensions.setDrawableColorFilter
import com.vallelix.extensions.setVisible
import com.vallelix.feature.tasks.data.TaskUiModel
import com.vallelix.util.DrawableUtils
import com.vallelix.util.NetworkColors
import java.util.Date
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.RowTaskBinding

class TaskDelegate(
    private val updateTaskStatusClickListener: (TaskUiModel.TaskItemUiModel, Boolean) -> Unit = { _, _ -> },
    private val showTaskDetailClickListener: (TaskUiModel.TaskItemUiModel) -> Unit = { _ -> },
    private val taskItemOptionsClickListener: (TaskUiModel.TaskItemUiModel) -> Unit = {}
) : AdapterDelegate<TaskUiModel.TaskItemUiModel, TaskDelegate.ViewHolder> {

    // The view type comes from the model class's hash code, so it must not collide with the view
    // type of any other delegate registered in the same adapter.
    override fun getViewType() = TaskUiModel.TaskItemUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, viewType: Int) = item is TaskUiModel.TaskItemUiModel

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(RowTaskBinding.inflate(parent.context.getInflater(), parent, false))

    override fun onBindViewHolder(item: TaskUiModel.TaskItemUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(private val binding: RowTaskBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Read once when the holder is created, then used to tint the checkbox on each bind and on
         * each status change.
         */
        @ColorInt
        private val toolbarBgColor = NetworkColors.getInstance().toolbarBgColor
        /**
         * A single listener instance is created per holder and passed to setCheckedSilently on
         * every bind; it reads the stored task, so it always reports the task bound last.
         */
        private val onCompletedCheckedChangeListener: CompoundButton.OnCheckedChangeListener =
            CompoundButton.OnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                updateTaskStatus(task, isChecked)
            }

        /**
         * Set by bind and read by every listener created in init.
         */
        private lateinit var task: TaskUiModel.TaskItemUiModel

        init {
            itemView.apply {
                binding.apply {
                    taskMoreIcon.setOnClickListener {
                        taskItemOptionsClickListener.invoke(task)
                    }

                    // A single drawable is assigned to both avatar containers, so any change to it
                    // appears in both.
                    val avatarBackground = DrawableUtils.generateBorderedCircleDrawable(
                        context!!,
                        0,
                        borderWidth = 1.0f
                    )
                    avatarImageContainer.background = avatarBackground
                    secondAvatarImageContainer.background = avatarBackground

                    // The assignee count bubble gets its own bordered circle and the network's
                    // toolbar foreground color as its text color.
                    val assigneeCountTextView = includeAssigneeCountView.assigneeCountTextView
                    assigneeCountTextView.background = DrawableUtils.generateBorderedCircleDrawable(
                        context,
                        borderWidth = 1.0f
                    )
                    assigneeCountTextView.setTextColor(NetworkColors.getInstance().toolbarFgColor)

                    taskContainerLayout.setOnClickListener {
                        showTaskDetailClickListener(task)
                    }

                    // The larger container forwards taps to the checkbox so the touch area is
                    // bigger; taps are ignored while the checkbox is disabled.
                    completedCheckBoxContainer.setOnClickListener {
                        if (completedCheckBox.isEnabled) {
                            completedCheckBox.performClick()
                        }
                    }
                }
            }
        }

        fun bind(task: TaskUiModel.TaskItemUiModel) {
            this.task = task
            binding.apply {
                // The translated title is shown when a translation exists; otherwise the plain
                // title is used.
                titleTextView.text = task.translation?.title ?: task.title
                titleTextView.isEnabled = task.isAllowedToChangeStatus
                // The container's tap handler in init checks this same enabled flag, so a task the
                // user may not change ignores taps on both the checkbox and its larger surrounding
                // area.
                completedCheckBox.isEnabled = task.isAllowedToChangeStatus
                completedCheckBox.setCheckedSilently(task.isCompleted, onCompletedCheckedChangeListener)
                completedCheckBox.setDrawableColorFilter(toolbarBgColor)

                GlideApp.with(itemView)
                    .load(task.firstAvatarUrl)
                    .placeholder(R.drawable.icons_user_avatar_placeholder)
                    .circleCrop()
                    .into(avatarImageView)

                // Nothing is loaded when there is no second URL, so the image view may still hold
                // an earlier row's picture; hiding the container on the next line keeps that
                // picture out of view.
                task.secondAvatarUrl?.let {
                    GlideApp.with(itemView)
                        .load(it)
                        .placeholder(R.drawable.icons_user_avatar_placeholder)
                        .circleCrop()
                        .into(secondAvatarImageView)
                }

                secondAvatarImageContainer.isVisible = task.secondAvatarUrl != null

                includeAssigneeCountView.assigneeCountTextView.apply {
                    setVisible(task.assigneeCountText != null)
                    text = task.assigneeCountText
                }

                attachmentsImageViewNew.isVisible = task.hasAttachments

                // With a due date, the date text and its past or upcoming colors are applied;
                // without one, the text is cleared and hidden so a recycled row shows no stale
                // date.
                if (task.dueDate != null) {
                    dueDateTextView.isVisible = true
                    dueDateTextView.text = task.dueDateText
                    setDueDateState(task.dueDate)
                } else {
                    dueDateTextView.isVisible = false
                    dueDateTextView.text = null
                }

                translationIconView.root.isVisible = task.translation != null

                // isInvisible keeps the icon's layout space, so the rest of the row does not shift
                // when the icon is hidden.
                taskMoreIcon.isInvisible = !task.showMoreIcon

                groupNameTextView.text = task.recipientGroupName
                groupNameTextView.setVisible(task.recipientGroupName != null)
                // The group icon is shown for a shared task even when there is no group name.
                groupIconImageView.setVisible(task.showSharedIcon || task.recipientGroupName != null)
            }
        }

        /**
         * A past due date uses the theme's danger color for both the icon tint and the text. Any
         * other date uses grey for the tint and the secondary task text color for the text.
         */
        private fun setDueDateState(dueDate: Date) {
            val color: Int
            val textColor: Int
            if (dueDate.isPast()) {
                color = MaterialColors.getColor(itemView, R.attr.colorTextDanger)
                textColor = color
            } else {
                color = ContextCompat.getColor(itemView.context, R.color.grey)
                textColor = ContextCompat.getColor(itemView.context, R.color.task_secondary_text_color)
            }
            TextViewCompat.setCompoundDrawableTintList(
                binding.dueDateTextView,
                ColorStateList.valueOf(color)
            )
            binding.dueDateTextView.setTextColor(textColor)
        }

        /**
         * Reapplies the checkbox tint before passing the task and the new checked state to the
         * status callback.
         */
        private fun updateTaskStatus(taskItemUiModel: TaskUiModel.TaskItemUiModel, isChecked: Boolean) {
            binding.completedCheckBox.setDrawableColorFilter(toolbarBgColor)
            updateTaskStatusClickListener.invoke(taskItemUiModel, isChecked)
        }
    }
}
