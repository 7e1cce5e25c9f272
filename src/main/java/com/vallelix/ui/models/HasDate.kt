package com.vallelix.ui.models

/** A feed item with the date the feed is sorted and paged by ([sortedDate], epoch millis). */
interface HasDate {
    /**
     * HasTimestamp returns createdAt here unless an implementer overrides it.
     */
    val sortedDate: Long
}
