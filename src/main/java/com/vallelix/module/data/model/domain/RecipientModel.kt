package com.vallelix.module.data.model.domain

/** Who a message goes to. */
data class RecipientModel(val eid: String, val type: Type, val name: String?) {
    enum class Type { NETWORK, GROUP, USER, CONVERSATION }
}
