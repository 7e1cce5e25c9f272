/*
 * Defines the attachment kinds the composer can offer, and a sheet that shows the subset a caller
 * passes in. The set is stored in the arguments as an ArrayList, which is why the kinds must be
 * serializable. Each kind gets a string label, and a tap is passed on to the host activity when
 * that activity implements Listener.
 */
package com.vallelix.feature.options

import androidx.core.os.bundleOf
import java.io.Serializable
import nl.vallelix.spar.R

/** What a composer may attach. */
sealed class AttachmentOption : Serializable {
    object ImageCamera : AttachmentOption()
    object ImageGallery : AttachmentOption()
    object Attachment : AttachmentOption()
    /**
     * This one is a class, not an object, so each instance is separate; the type check below still
     * gives every instance the video label.
     */
    class VideoGallery : AttachmentOption()
}

/** The attach menu of the news composer; the host activity is the [Listener]. */
class AttachmentsOptionsFragment : OptionsSheet<AttachmentOption>() {

    interface Listener {
        fun onAttachmentOptionSelected(option: AttachmentOption)
    }

    /**
     * The list is read back from the arguments on each access and keeps the set's iteration order.
     */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    override val options
        get() = (requireArguments().getSerializable(OPTIONS) as List<AttachmentOption>).map {
            it to getString(
                when (it) {
                    is AttachmentOption.ImageCamera -> R.string.ACTION_TAKE_PHOTO
                    is AttachmentOption.ImageGallery -> R.string.ACTION_ADD_IMAGE
                    is AttachmentOption.Attachment -> R.string.ACTION_ADD_FILE
                    is AttachmentOption.VideoGallery -> R.string.ACTION_ADD_VIDEO
                }
            )
        }

    override fun onPicked(option: AttachmentOption) {
        (activity as? Listener)?.onAttachmentOptionSelected(option)
    }

    companion object {
        private const val OPTIONS = "options"

        fun newInstance(options: Set<AttachmentOption>) =
            AttachmentsOptionsFragment().apply { arguments = bundleOf(OPTIONS to ArrayList(options)) }
    }
}
