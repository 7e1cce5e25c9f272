package com.vallelix.storage.repository

/** The parts of the local database that readers can watch through [DBUpdateTrigger]. */
enum class DBUpdateTriggerIndex {
    /** Any change at all. */
    Global,
    /**
     * Rewritten by saveNetwork and saveNetworks.
     */
    Network,
    Groups,
    TaskSortAndFilter,
    Tasks,
    /**
     * Rewritten by saveUsers.
     */
    Users
}
