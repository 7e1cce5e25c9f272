package com.vallelix.ui.view

/**
 * What the host's floating action button starts when tapped. The host hands the tapped action to
 * the shown destination through FragmentBridgeViewModel.observeActivityCalls.
 */
enum class FabAction {
    /** Compose an update (timeline). */
    UPDATE,

    /** Compose a poll (timeline). */
    POLL,

    /** Compose a news item (timeline, news). */
    NEWS,

    /** Start a private chat (timeline). */
    START_CHAT,

    /** Compose a public event (timeline). */
    PUBLIC_EVENT,

    /** Start a new conversation (conversations list). */
    CONVERSATION
}
