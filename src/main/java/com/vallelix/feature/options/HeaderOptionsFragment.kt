/*
 * Offers the camera and the gallery, plus removing the cover when newInstance was given true, and
 * passes the pick to the host activity if it implements Listener.
 */
package com.vallelix.feature.options

import androidx.core.os.bundleOf
import nl.vallelix.spar.R

/** The cover image menu of the news and event composers; the host activity is the [Listener]. */
class HeaderOptionsFragment : OptionsSheet<HeaderOptionsFragment.Listener.CoverOption>() {

    interface Listener {
        fun onNewsCoverOptionSelected(option: CoverOption)

        enum class CoverOption { CAMERA, GALLERY, DELETE }
    }

    /**
     * takeIf yields null when the flag is false, and listOfNotNull drops it, so the sheet then
     * shows only two rows.
     */
    override val options
        get() = listOfNotNull(
            Listener.CoverOption.CAMERA to getString(R.string.ACTION_TAKE_PHOTO),
            Listener.CoverOption.GALLERY to getString(R.string.ACTION_ADD_IMAGE),
            (Listener.CoverOption.DELETE to getString(R.string.NEWS_COMPOSE_OPTION_REMOVE_COVER))
                .takeIf { requireArguments().getBoolean(IS_DELETE_ENABLED) }
        )

    override fun onPicked(option: Listener.CoverOption) {
        (activity as? Listener)?.onNewsCoverOptionSelected(option)
    }

    companion object {
        private const val IS_DELETE_ENABLED = "isDeleteEnabled"

        fun newInstance(isDeleteEnabled: Boolean) =
            HeaderOptionsFragment().apply { arguments = bundleOf(IS_DELETE_ENABLED to isDeleteEnabled) }
    }
}
