package com.vallelix.module.data.model.domain

/** What the user may do with a message, as its end-user metadata's permissions name it. */
enum class MessagePermission(val permission: String) {
    /**
     * Looked up with List.contains, which is case-sensitive, so these strings must equal the names
     * in the message's metadata exactly.
     */
    COMMENT("comment"),
    LIKE("like"),
}
