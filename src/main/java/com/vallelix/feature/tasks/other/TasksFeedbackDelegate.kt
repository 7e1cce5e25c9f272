/*
 * Draws the feedback row for TasksFeedbackUiModel items in a delegating adapter. isForViewType
 * claims those items, and the view type comes from the class's hash code. Binding sets a click
 * listener that passes the row's URL to onOpenUrl.
 */
package com.vallelix.feature.tasks.other

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.getInflater
import com.vallelix.feature.tasks.data.TaskUiModel
import java.net.URL
import nl.vallelix.vallelix.databinding.RowTasksFeedbackBinding

/** The row at the end of the tasks that asks for feedback; a tap opens [onOpenUrl] with the form's address. */
class TasksFeedbackDelegate(
    private val onOpenUrl: (URL) -> Unit
) : AdapterDelegate<TaskUiModel.TasksFeedbackUiModel, TasksFeedbackDelegate.ViewHolder> {

    override fun getViewType() = TaskUiModel.TasksFeedbackUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is TaskUiModel.TasksFeedbackUiModel

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(RowTasksFeedbackBinding.inflate(parent.context.getInflater(), parent, false))

    override fun onBindViewHolder(item: TaskUiModel.TasksFeedbackUiModel, holder: ViewHolder) {
        // The listener is set again on every bind, so a recycled row opens the URL of the item it
        // shows now.
        holder.itemView.setOnClickListener { onOpenUrl(item.url) }
    }

    class ViewHolder(binding: RowTasksFeedbackBinding) : RecyclerView.ViewHolder(binding.root)
}
