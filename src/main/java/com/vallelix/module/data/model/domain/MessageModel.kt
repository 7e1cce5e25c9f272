package com.vallelix.module.data.model.domain

/** A message of any kind on the timeline (update, comment, news...). */
interface MessageModel {

    /** The kinds of message; [type] is the name the API and the intents use. */
    enum class Type(val type: String) {
        NEWS("news"), UPDATE("update"), COMMENT("comment"), PRIVATE("private"), ANNOUNCEMENT("announcement"),
        EVENT("event"), POLL("poll"), TASK("task"), APP_UPDATE("app_update"), UNKNOWN("unknown");

        /**
         * Matches the API name in type, not the constant's name, ignoring case: "App_Update" gives
         * APP_UPDATE, and null or any other text gives UNKNOWN.
         */
        companion object {
            /** The type named [type] (as in an intent's MESSAGE_TYPE); UNKNOWN for any other name. */
            @JvmStatic
            fun fromLegacy(type: String?): Type = values().firstOrNull { it.type.equals(type, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
