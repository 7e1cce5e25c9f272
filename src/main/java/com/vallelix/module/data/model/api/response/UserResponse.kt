package com.vallelix.module.data.model.api.response

/**
 * A user as the API returns it (GET me for the signed-in user). The defaults let Gson leave absent
 * keys at sensible values.
 */
data class UserResponse(
    val eid: String = "",
    /** The name the user signs in with. */
    val login: String? = null,
    val fullName: String? = null,
    val primaryEmail: String? = null,
    val name: Name? = null,
    /** ISO date, e.g. 1990-04-12. */
    val birthday: String? = null,
    /** Language codes, e.g. "nl". */
    val languages: List<String>? = null,
    val telephoneNumbers: List<TelephoneNumber>? = null,
    val emailAddresses: List<EmailAddress>? = null,
    val address: Address? = null,
) {
    data class Name(val firstName: String? = null, val lastName: String? = null)

    /** A phone number; [iddCode] is the country calling code without "+". */
    data class TelephoneNumber(val value: String = "", val iddCode: String? = null, val label: ContactLabel? = null)

    enum class ContactLabel { WORK, HOME, PRIVATE, INTERNAL }

    data class EmailAddress(val value: String = "", val isPrimary: Boolean = false, val isHidden: Boolean? = null) {
        /** Hidden from other users (unknown counts as shown). */
        fun isHiddenSafe(): Boolean = isHidden == true
    }

    data class Address(val lines: List<String>? = null, val postalCode: String? = null, val city: String? = null, val country: String? = null)
}
