package com.vallelix.usecase.model

/**
 * The first path segment of a network link that the app can open itself (ParseUrlForNavigationUseCase picks
 * the screen by it), e.g. https://<network>/user/<eid> or /events?event=<eid>.
 */
enum class SupportedPath(val segment: String) {
    /**
     * parse ignores case and takes the first match, so no two segments may differ only in case.
     */
    USER("user"),
    GROUP("group"),
    UPDATE("update"),
    EVENTS("events"),
    NEWS("news"),
    INBOX("inbox"),
    ORGANIZATION("organization"),
    PEOPLE("people"),
    DRIVE("drive"),
    GROUPS("groups"),
    TASKS("tasks"),
    FILES("files"),
    PAGES("pages"),
    /**
     * Singular and plural segments are separate entries; parse matches whole segments only.
     */
    PAGE("page"),
    POLL("poll"),
    JOURNEYS("journeys"),
    JOURNEY("journey"),
    JOIN("join"),
    /**
     * Hyphenated, as it appears in the link; the constant name is not matched.
     */
    CONFIRM_EMAIL("confirm-email");

    companion object {
        /** The path for [segment] (case-insensitive), or null when the app does not open it. */
        fun parse(segment: String): SupportedPath? = entries.firstOrNull { it.segment.equals(segment, ignoreCase = true) }
    }
}
