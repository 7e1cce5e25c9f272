package com.vallelix.module.data.model.domain

/**
 * Where a link leads in the app: a screen of the active network with what it needs to open, or [Web] for a
 * link the app opens as a web page. Built by ParseUrlForNavigationUseCase from a URL, and carried by menu
 * entries (MenuItemModel.InternalDestination).
 */
sealed class UrlType {
    /**
     * The fallback for any link that maps to no screen of the app.
     */
    data class Web(val url: String) : UrlType()

    /**
     * Each of these carries the eid of the item its screen opens.
     */
    data class Person(val eid: String) : UrlType()
    data class Group(val eid: String) : UrlType()
    data class Post(val eid: String) : UrlType()
    data class Event(val eid: String) : UrlType()
    data class News(val eid: String) : UrlType()
    data class Conversation(val eid: String) : UrlType()
    data class Task(val eid: String) : UrlType()
    data class Files(val eid: String) : UrlType()
    /** A page by its path name. */
    data class Page(val eid: String) : UrlType()
    /** A page by its eid. */
    data class PageById(val eid: String) : UrlType()
    data class Poll(val eid: String) : UrlType()
    /** The journeys overview; [progress] selects the tab (e.g. in progress or completed). */
    data class Journeys(val progress: String) : UrlType()
    data class Journey(val eid: String) : UrlType()
    /** The web dashboard at [url] (drive, files home). */
    data class Dashboard(val url: String) : UrlType()

    /**
     * These lists open with no argument. As data objects they compare equal and print by name.
     */
    data object EventsList : UrlType()
    data object NewsList : UrlType()
    data object Inbox : UrlType()
    data object UsersList : UrlType()
    data object GroupsList : UrlType()
    data object TasksList : UrlType()

    /** An invitation to activate an account: sign in with [email] and the one-time [authenticationCode]. */
    data class Join(val url: String, val email: String, val authenticationCode: String) : UrlType()

    /** A link that confirms [confirmEmail] with [confirmToken] in the network [networkEid]. */
    data class ConfirmEmail(
        val url: String,
        val confirmEmail: String,
        val confirmToken: String,
        val networkEid: String
    ) : UrlType()
}
