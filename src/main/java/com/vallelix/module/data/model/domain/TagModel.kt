package com.vallelix.module.data.model.domain

/** A tag of the network; [recommended] is its name in the user's language. */
data class TagModel(val eid: String = "", val recommended: TagName? = null) {
    /**
     * Every parameter has a default, so Kotlin also makes a no-argument constructor.
     */
    data class TagName(val name: String = "")
}
