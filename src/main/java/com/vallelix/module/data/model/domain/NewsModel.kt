/*
 * Holds a news item in the shape the news list shows it, and builds one from an API message, which
 * is also how DBHandler.getNews turns stored rows into news.
 */
package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.MessageResponse
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/** A news item as the news list shows it. */
data class NewsModel(
    val eid: String,
    override val status: HasStatusModel.Status,
    val title: String,
    val headerImage: String?,
    val isRead: Boolean,
    val publishAt: ZonedDateTime?,
    val isAcknowledgeable: Boolean,
    val isAcknowledgedByUser: Boolean,
    val type: MessageModel.Type = MessageModel.Type.NEWS,
) : HasStatusModel, MessageModel {

    companion object {
        /**
         * A missing status counts as PUBLISHED and is mapped by enum name. A null title becomes
         * empty. publishAt, in epoch milliseconds, is placed in the device's time zone, so 0
         * becomes 1 January 1970 at the local offset.
         */
        fun from(news: MessageResponse) = NewsModel(
            news.eid, HasStatusModel.Status.valueOf((news.status ?: MessageResponse.Status.PUBLISHED).name), news.title.orEmpty(),
            news.headerImage, news.isRead, news.publishAt?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()) },
            news.isAcknowledgeable, news.isAcknowledgedByUser
        )
    }
}
