package com.vallelix.ui.models

/** An announcement of the platform shown above the network's timeline until the user dismisses it; [url] is its link. */
data class PlatformAnnouncementUiModel(val eid: String, val title: String, val body: String?, val url: String? = null)
