package com.vallelix.module.data.model.domain

/** Who a message goes to. */
data class RecipientModel(val eid: String, val type: Type, val name: String?) {
    /** [type] is the name the API and the composer's arguments use. */
    enum class Type(val type: String) {
        /**
         * The string in brackets is what the API sends and expects, so changing it breaks matching
         * in [fromString].
         */
        NETWORK("network"), GROUP("group"), USER("user"), CONVERSATION("conversation"), MESSAGE("message");

        companion object {
            /** The type named [type]; null for any other name. */
            @JvmStatic
            fun fromString(type: String?): Type? = values().firstOrNull { it.type.equals(type, ignoreCase = true) }
        }
    }
}
