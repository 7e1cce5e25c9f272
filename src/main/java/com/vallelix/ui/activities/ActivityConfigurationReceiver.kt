package com.vallelix.ui.activities

/** A host that dresses itself (title, floating action button) as a child screen's [ActivityConfiguration] says. */
interface ActivityConfigurationReceiver {
    /**
     * Called with the configuration the child screen wants shown now.
     */
    fun update(configuration: ActivityConfiguration)
}
