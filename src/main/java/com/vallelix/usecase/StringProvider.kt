package com.vallelix.usecase

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import nl.vallelix.spar.R
import javax.inject.Inject

/** Resource texts for code that has no Context of its own (view models, interactors, renderers). */
class StringProvider @Inject constructor(private val context: Context) {

    /** The label of the terms the user must accept when the terms have no name of their own. */
    val termsAndConditionsLabel: String
        get() = context.getString(R.string.TERMS_AND_CONDITIONS_LABEL)

    /**
     * The text is formatted with formatArgs.
     */
    fun getStringById(@StringRes id: Int, vararg formatArgs: Any): String =
        context.getString(id, *formatArgs)

    /**
     * quantity only picks the plural form and is shown only when it is also in formatArgs. That is
     * why getAttendeesString passes count twice: 3 picks the form and fills "3 attending".
     */
    fun getQuantityString(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any): String =
        context.resources.getQuantityString(id, quantity, *formatArgs)

    /** How the signed-in user is named in lists of people ("Me"). */
    fun getMeString(): String = context.getString(R.string.ME)

    /** Tab title for the user's own units of one kind, e.g. "My departments"; [label] names the kind. */
    fun getMyOrganizationLabel(label: String?): String =
        if (label.isNullOrBlank()) {
            // A null or blank label gives the general title.
            context.getString(R.string.MY_ORGANIZATION)
        } else {
            context.getString(R.string.MY_ORGANIZATION_LABEL, label)
        }

    /** "3 attending" for an event still to come, "3 attended" for a past one. */
    fun getAttendeesString(count: Int, isFutureEvent: Boolean): String =
        context.resources.getQuantityString(
            if (isFutureEvent) R.plurals.NUMBER_OF_ATTENDEES_FUTURE else R.plurals.NUMBER_OF_ATTENDEES_PAST,
            count,
            count
        )

    /** "10 invited". */
    fun getInviteesString(count: Int): String =
        context.resources.getQuantityString(R.plurals.NUMBER_OF_INVITEES, count, count)
}
