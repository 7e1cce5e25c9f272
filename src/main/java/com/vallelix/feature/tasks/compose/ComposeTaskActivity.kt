/*
 * Finishes at once when no network eid is stored. The due-date and assignee fields open a date
 * picker and the user picker, whose results go into dueDate and assigneeEids and are shown by
 * showDueDate and showAssignees. When the intent carries a task eid, the task is read once through
 * FetchAndStoreTaskUseCase and fills the form. The done item checks the title, builds a
 * TaskRequest and passes it to ComposeTaskUseCase with the intent's eid. It then finishes with
 * RESULT_OK. Errors go to ErrorHandler and keep the screen open.
 */
package com.vallelix.feature.tasks.compose

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.DATE_FORMATTER_MONTH_DAY_YEAR
import com.vallelix.feature.tasks.usecase.ComposeTaskUseCase
import com.vallelix.feature.tasks.usecase.FetchAndStoreTaskUseCase
import com.vallelix.module.data.model.api.request.TaskRequest
import com.vallelix.storage.IDBHandler
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityComposeTaskBinding

/**
 * Edits a task (or writes a new one when no eid is given): title, description, due date and assignee,
 * saved through ComposeTaskUseCase.
 */
class ComposeTaskActivity : AppCompatActivity() {

    @Inject lateinit var composeTaskUseCase: ComposeTaskUseCase
    @Inject lateinit var fetchAndStoreTaskUseCase: FetchAndStoreTaskUseCase
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils
    @Inject lateinit var dbHandler: IDBHandler

    private lateinit var binding: ActivityComposeTaskBinding
    private var dueDate: ZonedDateTime? = null
    private var assigneeEids: List<String> = emptyList()

    /**
     * The launcher is registered while the activity is being constructed, as the Activity Result
     * API requires. Only RESULT_OK changes the choice. A missing extra then clears the assignees
     * to an empty list.
     */
    private val selectAssignee = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            assigneeEids = result.data?.getStringArrayListExtra("SELECTED_USERS_EIDS").orEmpty()
            showAssignees()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the injected fields are set before anything
        // else in onCreate uses them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityComposeTaskBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.TASK_COMPOSE_TITLE)
        // finish returns Unit, so `return finish()` closes the activity and skips the listeners
        // and the task load below.
        val networkEid = sharedStorageUtils.networkEid ?: return finish()
        binding.taskDueDateTextView.setOnClickListener { pickDueDate() }
        binding.taskAssigneeTextView.setOnClickListener {
            selectAssignee.launch(
                SelectUsersActivity.newIntent(this, networkEid, selectedEids = assigneeEids, numRequireUsers = 0, selectMultiple = false)
            )
        }
        // With no eid, the form stays empty and the task is saved as a new one.
        val eid = intent.getStringExtra(EXTRA_TASK_EID) ?: return
        lifecycleScope.launch {
            // Only the first emission is used. On an error, catch reports it and the flow ends
            // without a value, so firstOrNull gives null and the form is not filled.
            fetchAndStoreTaskUseCase(networkEid, eid).catch { ErrorHandler.handleError(this@ComposeTaskActivity, it) }.firstOrNull()?.let {
                binding.taskTitleEditText.setText(it.title)
                binding.taskDescriptionEditText.setText(it.description)
                // The due date keeps the offset it was parsed with and is moved to the device zone
                // only for display.
                dueDate = it.dueDate?.let(ZonedDateTime::parse)
                assigneeEids = it.assignees.map { user -> user.eid }
                showDueDate()
                showAssignees()
            }
        }
    }

    private fun pickDueDate() {
        // The picker opens on the current due date in the device zone, or on today when there is
        // none.
        val shown = dueDate?.withZoneSameInstant(ZoneId.systemDefault()) ?: ZonedDateTime.now()
        DatePickerDialog(this, { _, year, month, day ->
            dueDate = ZonedDateTime.of(year, month + 1, day, 0, 0, 0, 0, ZoneId.systemDefault()).with(LocalTime.of(23, 59))
            showDueDate()
        }, shown.year, shown.monthValue - 1, shown.dayOfMonth).show()
    }

    private fun showDueDate() {
        binding.taskDueDateTextView.text = dueDate?.withZoneSameInstant(ZoneId.systemDefault())?.format(DATE_FORMATTER_MONTH_DAY_YEAR)
            ?: getString(R.string.TASK_SELECT_DEADLINE_DATE)
    }

    private fun showAssignees() {
        // Names come from the local database. Eids with no stored user are skipped, and when none
        // resolve the placeholder text is shown.
        binding.taskAssigneeTextView.text = assigneeEids.mapNotNull { dbHandler.getUser(it)?.fullName }.joinToString()
            .ifEmpty { getString(R.string.TASK_SORT_OPTION_ASSIGNEE) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.check_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.actionDone) return super.onOptionsItemSelected(item)
        // Trimming makes a whitespace-only title count as empty. Returning true keeps the screen
        // open with the error on the field.
        val title = binding.taskTitleEditText.text.toString().trim()
        if (title.isEmpty()) {
            binding.taskTitleEditText.error = getString(R.string.TASK_TITLE_REQUIRED)
            return true
        }
        val request = TaskRequest(
            title,
            binding.taskDescriptionEditText.text.toString().trim().ifEmpty { null },
            dueDate?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            assigneeEids
        )
        lifecycleScope.launch {
            try {
                // The intent's eid is passed as-is and is null when composing a new task.
                composeTaskUseCase(intent.getStringExtra(EXTRA_TASK_EID), request)
                setResult(Activity.RESULT_OK)
                finish()
            } catch (e: Exception) {
                ErrorHandler.handleError(this@ComposeTaskActivity, e)
            }
        }
        return true
    }

    companion object {
        const val EXTRA_TASK_EID = "EXTRA_TASK_EID"

        fun newIntent(context: Context, eid: String?): Intent =
            Intent(context, ComposeTaskActivity::class.java).putExtra(EXTRA_TASK_EID, eid)
    }
}
