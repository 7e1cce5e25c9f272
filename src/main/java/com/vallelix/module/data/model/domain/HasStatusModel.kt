package com.vallelix.module.data.model.domain

/** Something with a publication status (news). */
interface HasStatusModel {
    /**
     * The Status names mirror MessageResponse.Status, which NewsModel.from converts by name.
     */
    val status: Status

    /** DUPLICATED: a copy still being made (drafts); SCHEDULED: to be published at its publish date. */
    enum class Status { PUBLISHED, SCHEDULED, DRAFT, DUPLICATED }
}
