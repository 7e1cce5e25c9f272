package com.vallelix.feature.feedback

/** Which survey the feedback sheet asks the user to fill out; the server knows each one's form. */
enum class FeedbackType { APP_SURVEY }
