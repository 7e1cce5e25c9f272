package com.vallelix.module.data.model.domain

/**
 * Where a link leads inside the app, as ParseUrlForNavigationUseCase reads it from a URL; Web is
 * any link the app does not open itself. Menu entries carry one too, stored with Moshi through
 * MoshiAdapterFactories.urlTypeFactory.
 */
sealed class UrlType {
    data class Web(val url: String) : UrlType()
    data class Dashboard(val url: String) : UrlType()
    data class Conversation(val eid: String) : UrlType()
    data class Event(val eid: String) : UrlType()
    data class Task(val eid: String) : UrlType()
    data class Page(val eid: String) : UrlType()
    data class PageById(val eid: String) : UrlType()
    data class Journeys(val progress: String) : UrlType()
    data class Journey(val eid: String) : UrlType()
    data class Person(val eid: String) : UrlType()
    data class Group(val eid: String) : UrlType()
    data class Post(val eid: String) : UrlType()
    data class News(val eid: String) : UrlType()
    data class Files(val eid: String) : UrlType()
    data class Poll(val eid: String) : UrlType()
    data class Join(val url: String, val email: String, val authenticationCode: String) : UrlType()
    data class ConfirmEmail(
        val url: String,
        val confirmEmail: String,
        val confirmToken: String,
        val networkEid: String
    ) : UrlType()

    object EventsList : UrlType()
    object TasksList : UrlType()
    object NewsList : UrlType()
    object Inbox : UrlType()
    object UsersList : UrlType()
    object GroupsList : UrlType()
}
