package com.vallelix.feature.news.list

/** What the news list shows: published news, scheduled news, or the user's drafts. */
enum class NewsListFilterState { PUBLISHED, SCHEDULED, DRAFT }
