package com.vallelix.module.data.model.api.response

/** A global search's answer: the hits (each with its type), the number of hits per type, whether more follow. */
data class SearchResponse(
    val counts: Map<String, Int> = emptyMap(),
    val items: List<Hit> = emptyList(),
    val hasMore: Boolean = false,
) {
    /**
     * type tells which Data fields are set; the keys of counts use the same type names.
     */
    data class Hit(val type: String, val data: Data)

    /** The fields of a hit; which are set depends on its type. */
    data class Data(
        val eid: String = "",
        val fullName: String? = null,
        val jobTitle: String? = null,
        val avatarUrl: String? = null,
        val name: String? = null,
        val numberOfMembers: Int = 0,
        val body: String? = null,
        val title: String? = null,
        val filename: String? = null,
        val createdAt: Long = 0,
        val author: MessageResponse.Author? = null,
        val parentEid: String? = null,
        val parentMessageType: String? = null,
        val conversationEid: String? = null,
    )
}
