package com.vallelix.module.data.model.domain

/** The word a network uses for a unit of its organization (its business units and departments). */
enum class LocalizedGroupType {
    /**
     * These are the words themselves; the kinds of group are held by GroupType.
     */
    BUSINESS_UNIT, DEPARTMENT, LOCAL_DEPARTMENT, DIVISION, LOCATION, STORE, TEAM, REGION
}
