package com.vallelix.feature.people.peoplelist

import java.io.Serializable

/** Whose people the people screen lists: the user's own business unit (the default), everyone, or one group's members. */
sealed class PeopleFilterType : Serializable {
    /**
     * Data objects: a deserialized copy still equals the object.
     */
    data object DefaultRecipient : PeopleFilterType()

    data object AllPeople : PeopleFilterType()

    data class Group(val groupEid: String) : PeopleFilterType()
}
