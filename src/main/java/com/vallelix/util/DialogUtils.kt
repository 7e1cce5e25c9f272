/*
 * Builds the app's confirmation and alert dialogs from string resources. The edit-task
 * confirmation is returned as an AlertDialog for the caller to show. The other helpers construct
 * an AppDialogFragment and show it at once on the given fragment manager or the activity's support
 * fragment manager, passing the caller's callbacks to its buttons.
 */
package com.vallelix.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.vallelix.util.dialog.AppDialogFragment
import nl.vallelix.spar.R

object DialogUtils {

    fun buildEditTaskConfirmationDialog(
        context: Context,
        positiveButtonClickListener: () -> Unit
    ): AlertDialog {
        // The positive button runs the callback, while the negative button has a null listener, so
        // it only closes the dialog.
        val builder =
            AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(context.getString(R.string.TASK_CONFIRM_EDIT))
                .setMessage(context.getString(R.string.TASK_CONFIRM_EDIT_BODY_MAGT))
                .setPositiveButton(
                    context.getString(R.string.ACTION_EDIT)
                ) { _, _ ->
                    positiveButtonClickListener()
                }
                .setNegativeButton(
                    context.getString(R.string.ACTION_CANCEL),
                    null
                )

        // The dialog is created but not shown; the caller decides when to call show().
        return builder.create()
    }

    fun showNewsDuplicationInProgressDialog(
        activity: FragmentActivity,
        function: (() -> Unit)? = null
    ) {
        // Only an OK button is given. When function is null, pressing it runs nothing beyond what
        // AppDialogFragment does itself.
        AppDialogFragment(
            title = activity.getString(R.string.DUPLICATE_TITLE),
            message = activity.getString(R.string.DUPLICATE_DESCRIPTION_NEWS),
            positiveButtonText = activity.getString(R.string.ALERTVIEW_BUTTON_OK),
            positiveButtonClickListener = { function?.invoke() }
        ).show(activity.supportFragmentManager)
    }

    fun showNewsFormattingLossAlert(
        activity: FragmentActivity,
        positiveButtonClickListener: () -> Unit
    ) {
        // Uses the destructive dialog theme. The positive listener is the only callback, so
        // cancelling runs no caller code here.
        AppDialogFragment(
            title = activity.getString(R.string.COMPOSE_REMOVE_FORMATING_CANCEL),
            message = activity.getString(R.string.COMPOSE_REMOVE_FORMATING_MESSAGE),
            positiveButtonText = activity.getString(R.string.COMPOSE_REMOVE_FORMATING_CONFIRM),
            negativeButtonText = activity.getString(R.string.COMPOSE_REMOVE_FORMATING_CANCEL),
            positiveButtonClickListener = positiveButtonClickListener,
            themeId = R.style.AppCompatAlertDialogStyle_Destructive
        ).show(activity.supportFragmentManager)
    }

    fun showResizeImageConfirmationDialog(
        context: Context,
        fragmentManager: FragmentManager,
        width: Int,
        height: Int,
        positiveButtonClickListener: () -> Unit,
        negativeButtonClickListener: () -> Unit,
    ) {
        // width and height fill the message string's format arguments in that order. Unlike the
        // other fragment helpers, both buttons report back to the caller.
        AppDialogFragment(
            title = context.getString(R.string.RESIZE_IMAGE_CONFIRMATION_TITLE),
            message = context.getString(R.string.RESIZE_IMAGE_CONFIRMATION_MESSAGE, width, height),
            positiveButtonText = context.getString(R.string.ACTION_CONTINUE),
            negativeButtonText = context.getString(R.string.ACTION_CANCEL),
            positiveButtonClickListener = positiveButtonClickListener,
            negativeButtonClickListener = negativeButtonClickListener,
        ).show(fragmentManager)
    }

    fun showLogoutAlertToActivateAccount(activity: FragmentActivity, function: (() -> Unit)? = null) {
        // Cancel has no caller callback here; only OK invokes function, and only when it is not
        // null.
        AppDialogFragment(
            title = activity.getString(R.string.ACTIVATE_ACCOUNT_LOGOUT_TITLE),
            message = activity.getString(R.string.ACTIVATE_ACCOUNT_LOGOUT),
            positiveButtonText = activity.getString(R.string.ALERTVIEW_BUTTON_OK),
            negativeButtonText = activity.getString(R.string.ALERTVIEW_BUTTON_CANCEL),
            positiveButtonClickListener = { function?.invoke() },
        ).show(activity.supportFragmentManager)
    }

}
