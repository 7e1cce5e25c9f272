/*
 * Turns a throwable into one text for the user and shows it as a long toast. messageFor chooses
 * the text by error type, and findMessageForErrorCode maps API codes to string resources by name.
 */
package com.vallelix.error

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.module.data.model.error.AuthenticationError
import com.vallelix.module.data.model.error.LocalError
import nl.vallelix.spar.R

/**
 * Shows the user what went wrong. API errors are told by their code (string ERROR_CODE_<code>),
 * falling back to the server's message and then to a general text.
 */
object ErrorHandler {

    @JvmStatic
    fun handleError(activity: Activity?, throwable: Throwable?) {
        // A missing or finishing activity gets no toast.
        if (activity == null || activity.isFinishing) return
        Toast.makeText(activity.applicationContext, messageFor(activity, throwable), Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun findMessageForErrorCode(context: Context, errorCode: Int): String {
        // Looks the string up by name at runtime, e.g. code 1234 becomes ERROR_CODE_1234; an id of
        // 0 means no such string exists.
        val id = context.resources.getIdentifier("ERROR_CODE_$errorCode", "string", context.packageName)
        return context.getString(if (id != 0) id else R.string.GENERAL_ERROR_DESCRIPTION)
    }

    private fun messageFor(context: Context, throwable: Throwable?): String = when (throwable) {
        is ApiError -> when (val code = throwable.code) {
            ApiError.Code.NO_CONNECTION -> context.getString(R.string.ERROR_NO_CONNECTION)
            // With no usable code, the server's own message is used if present, else the general
            // text.
            null, ApiError.Code.UNKNOWN -> throwable.message ?: context.getString(R.string.GENERAL_ERROR_DESCRIPTION)
            else -> findMessageForErrorCode(context, code.code)
        }
        is AuthenticationError -> context.getString(R.string.ERROR_LOGGING_IN)
        is LocalError -> throwable.friendlyMessage
        else -> context.getString(R.string.GENERAL_ERROR_DESCRIPTION)
    }
}
