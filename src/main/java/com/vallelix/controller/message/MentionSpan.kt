package com.vallelix.controller.message

import android.text.style.ForegroundColorSpan

/** Marks a mentioned user's name in the legacy editor: coloured, and carrying the user's eid. */
class MentionSpan(val userEid: String, color: Int) : ForegroundColorSpan(color)
