package com.vallelix.module.data.model.api.request

/** Starts a conversation with [userEids], or (un)mutes one. */
data class ConversationRequest(val userEids: List<String>? = null, val muted: Boolean? = null)
