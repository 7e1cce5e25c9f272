package com.vallelix.ui.activities

import com.vallelix.ui.view.FabAction

/** A child screen driven by a host that is no [com.vallelix.viewmodel.BridgeViewModel] (e.g. a tab of a profile). */
interface SimpleFragmentContainerActionListener {
    /** The host asks for the screen's configuration; the screen sends it to [receiver] now and whenever it changes. */
    fun onUpdateRequired(receiver: ActivityConfigurationReceiver)

    /** The host's floating action button was tapped for [fabAction]. */
    fun onFabClicked(fabAction: FabAction)
}
