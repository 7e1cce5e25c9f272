package com.vallelix.ui.renderers

import com.vallelix.extensions.visible
import com.vallelix.ui.models.PlatformAnnouncementUiModel
import nl.vallelix.vallelix.databinding.LayoutPlatformAnnouncementBannerBinding

/** Shows an announcement in its card: title, text, its link (when it has one) and the close button. */
class PlatformAnnouncementRenderer(
    private val container: LayoutPlatformAnnouncementBannerBinding,
    private val onCloseButtonClickListener: () -> Unit,
    private val onLinkClickListener: (String) -> Unit,
) {
    fun render(model: PlatformAnnouncementUiModel) = with(container) {
        platformAnnouncementTitleTextView.text = model.title
        platformAnnouncementBodyTextView.text = model.body
        platformAnnouncementLinkTextView.visible = model.url != null
        // Each render replaces both listeners, so taps act on the model last rendered. The link is
        // hidden when url is null, and the let also never passes null on.
        platformAnnouncementLinkTextView.setOnClickListener { model.url?.let(onLinkClickListener) }
        platformAnnouncementCloseButton.setOnClickListener { onCloseButtonClickListener() }
    }
}
