/*
 * Builds the delete confirmation from flags kept in its arguments bundle, so the text is built
 * again after re-creation. listener is a plain field outside the arguments, which the caller sets
 * after newInstance.
 */
package com.vallelix.feature.tasks.other

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import nl.vallelix.spar.R

/**
 * Asks before a task is deleted; the text says whose task it is and, for a group task with several
 * recipients, that it goes for all of them. [listener] runs on confirm.
 */
class DeleteTaskConfirmationDialogFragment : DialogFragment() {

    var listener: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The multiple-recipients flag is checked before authorship, so a group task with several
        // recipients gets the group text even when the user wrote it. Other people's tasks name
        // their author, and a null name becomes empty text.
        val message = when {
            args.getBoolean(MULTIPLE_RECIPIENTS) -> getString(R.string.TASK_DELETE_GROUP_TASK_MESSAGE)
            args.getBoolean(CREATED_BY_ACTIVE_USER) -> getString(R.string.TASK_DELETE_MESSAGE)
            else -> getString(R.string.TASK_DELETE_OTHERS_TASK_MESSAGE, args.getString(AUTHOR_NAME).orEmpty())
        }
        // Confirm calls listener if one is set, and either button closes the dialog.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.TASK_DELETE_TITLE)
            .setMessage(message)
            .setPositiveButton(R.string.TASK_DELETE_CONFIRM) { _, _ -> listener?.invoke() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        const val TAG = "DeleteTaskConfirmationDialogFragment"
        private const val CREATED_BY_ACTIVE_USER = "CREATED_BY_ACTIVE_USER"
        private const val AUTHOR_NAME = "AUTHOR_NAME"
        private const val MULTIPLE_RECIPIENTS = "MULTIPLE_RECIPIENTS"

        fun newInstance(isCreatedByActiveUser: Boolean, authorName: String?, isMultipleRecipientsForGroupTask: Boolean) =
            DeleteTaskConfirmationDialogFragment().apply {
                arguments = bundleOf(
                    CREATED_BY_ACTIVE_USER to isCreatedByActiveUser,
                    AUTHOR_NAME to authorName,
                    MULTIPLE_RECIPIENTS to isMultipleRecipientsForGroupTask
                )
            }
    }
}
