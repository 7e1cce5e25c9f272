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
    /** The user's contact info in a network (GET networks/{n}/profile); null where not asked for. */
    val telephoneNumbers: List<TelephoneNumber>? = null,
    val emailAddresses: List<EmailAddress>? = null,
    val address: Address? = null,
    /** An erased user's name and profile are gone; lists still show the row. */
    val isAnonymized: Boolean = false,
    /** The id of the user's pronouns among the network's options (PronounsResponse). */
    val pronouns: String? = null,
    /** When listed for a group or the network: the user's job title. */
    val jobTitle: String? = null
) {
    /**
     * Either part may be missing; fullName arrives separately and does not depend on these.
     */
    data class Name(val firstName: String? = null, val lastName: String? = null)

    /** A phone number; [iddCode] is the country calling code ("+31" in the contact settings, "31" in profiles). */
    data class TelephoneNumber(val value: String = "", val iddCode: String? = null, val label: ContactLabel? = null)

    /**
     * label is nullable, so a telephone number may come without one.
     */
    enum class ContactLabel { WORK, HOME, PRIVATE, INTERNAL }

    /**
     * isHidden stays nullable so that "not sent" can be told apart from false; isHiddenSafe folds
     * both into shown.
     */
    data class EmailAddress(val value: String = "", val isPrimary: Boolean = false, val isHidden: Boolean? = null) {
        /** Hidden from other users (unknown counts as shown). */
        fun isHiddenSafe(): Boolean = isHidden == true
    }

    /**
     * Every part may be null, lines included, so formatting an address has to skip the missing
     * ones.
     */
    data class Address(val lines: List<String>? = null, val postalCode: String? = null, val city: String? = null, val country: String? = null)
}
