package com.vallelix.module.data.model.domain

/** The kind of a group; the network itself is listed as a group of type NETWORK. */
enum class GroupType {
    NETWORK, GROUP;

    companion object {
        fun fromString(value: String?): GroupType = if (value.equals("network", ignoreCase = true)) NETWORK else GROUP
    }
}
