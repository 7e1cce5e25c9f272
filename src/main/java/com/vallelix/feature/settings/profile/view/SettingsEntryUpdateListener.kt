package com.vallelix.feature.settings.profile.view

/** Told when the user starts and ends editing an entry [E] in its view [V], or clears it. */
interface SettingsEntryUpdateListener<E, V> {
    /**
     * entry is the stored one, not the text typed so far.
     */
    fun onEntryEditStart(view: V, entry: E)
    /**
     * No entry is passed; read the edited one from the view.
     */
    fun onEntryEditEnd(view: V)
    fun onEntryCleared(view: V, entry: E)
}
