package com.vallelix.module.data.model.domain

/** The kind of a group; the network itself is listed as a group of type NETWORK. */
enum class GroupType {
    NETWORK, BASIC, BUSINESS_UNIT, DEPARTMENT, LOCAL_DEPARTMENT;

    companion object {
        /** A group of people that is no unit of the organization. */
        fun isBasicGroup(type: GroupType): Boolean = type == BASIC

        /** The same for a group type as the API names it ("basic", "business_unit"...). */
        fun isBasicGroup(type: String): Boolean = type.equals(BASIC.name, ignoreCase = true)

        fun fromString(value: String?): GroupType = entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: BASIC
    }
}
