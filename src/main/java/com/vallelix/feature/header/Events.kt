package com.vallelix.feature.header

/** What a composer's cover image menu asks the screen to start. */
enum class Events { CAPTURE_HEADER_IMAGE, SELECT_HEADER_IMAGE }
