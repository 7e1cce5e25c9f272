/*
 * Shows one task read from the server. onCreate reads the network eid from shared storage and the
 * task eid from the intent, then collects the fetch-and-store flow in the lifecycle scope. Each
 * TaskResponse it emits is drawn by show, and the attachments are handed to a delegating adapter
 * as file rows. An error goes to ErrorHandler and ends the collection.
 */
package com.vallelix.feature.tasks.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.TaskAttachmentDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.DATE_FORMATTER_MONTH_DAY_YEAR
import com.vallelix.feature.tasks.data.TaskFileAttachmentUiModel
import com.vallelix.feature.tasks.usecase.FetchAndStoreTaskUseCase
import com.vallelix.module.data.model.api.response.TaskResponse
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import java.time.ZoneId
import java.time.ZonedDateTime
import javax.inject.Inject
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityTaskDetailBinding

/** One task: its title, description, due date, author, assignees, status and files (opened from a task list). */
class TaskDetailActivity : AppCompatActivity() {

    @Inject lateinit var fetchAndStoreTaskUseCase: FetchAndStoreTaskUseCase
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var binding: ActivityTaskDetailBinding
    private val adapter = DelegatableAdapter().addDelegate(TaskAttachmentDelegate())

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityTaskDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.TASK_DETAIL_TITLE)
        binding.taskAttachmentsRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.taskAttachmentsRecyclerView.adapter = adapter
        // Without a network or a task eid there is nothing to load, so the activity closes.
        // finish() returns Unit, which also ends onCreate here.
        val networkEid = sharedStorageUtils.networkEid ?: return finish()
        val eid = intent.getStringExtra(EXTRA_TASK_EID) ?: return finish()
        // Collection is cancelled when the activity is destroyed. Every emission redraws all the
        // views through show.
        lifecycleScope.launch {
            fetchAndStoreTaskUseCase(networkEid, eid)
                .catch { ErrorHandler.handleError(this@TaskDetailActivity, it) }
                .collect(::show)
        }
    }

    private fun show(task: TaskResponse) = with(binding) {
        taskTitleTextView.text = task.title
        taskDescriptionTextView.text = task.description
        taskDescriptionTextView.isVisible = !task.description.isNullOrBlank()
        // The due date is parsed as an ISO zoned string and moved to the device's zone before it
        // is formatted, so a time near midnight can fall on another calendar day.
        taskDueDateTextView.text = task.dueDate?.let {
            getString(R.string.TASK_DETAIL_DUE_DATE) + " " +
                ZonedDateTime.parse(it).withZoneSameInstant(ZoneId.systemDefault()).format(DATE_FORMATTER_MONTH_DAY_YEAR)
        }
        taskDueDateTextView.isVisible = task.dueDate != null
        taskAuthorTextView.text = getString(R.string.EVENT_CREATED_BY_TITLE, task.author.fullName.orEmpty())
        // A group task shows its group name. Otherwise the assignees' names are joined with
        // joinToString's default ", " separator, and a missing name becomes empty text.
        taskAssigneesTextView.text = getString(
            R.string.TASK_DETAIL_ASSIGNEES,
            task.groupName ?: task.assignees.joinToString { it.fullName.orEmpty() }
        )
        taskStatusTextView.setText(if (task.completed) R.string.TASK_FILTER_STATUS_COMPLETED else R.string.TASK_FILTER_STATUS_OPEN)
        adapter.setItems(task.attachments.map { TaskFileAttachmentUiModel(it.eid, it.name, it.mimeType, it.url) })
    }

    companion object {
        const val EXTRA_TASK_EID = "EXTRA_TASK_EID"

        /**
         * The eid put here is read back in onCreate under EXTRA_TASK_EID; a missing extra closes
         * the screen.
         */
        fun newIntent(context: Context, eid: String): Intent =
            Intent(context, TaskDetailActivity::class.java).putExtra(EXTRA_TASK_EID, eid)
    }
}
