/*
 * Wires five composer buttons to click callbacks that are fixed at construction. Each render then
 * sets which buttons are shown, based on a Param. Camera visibility has its own flag, while
 * gallery, video and attachment all share isAttachmentVisible. The GIF tap is the only one that
 * also logs an analytics event, tagged with the message type, before it calls its callback.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import com.vallelix.extensions.sendEventWithContentType
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.usecase.kvi.AnalyticsWrapper

/** The markdown composer's media buttons: what each opens, and which are shown. */
class AttachMediaButtonsRenderer(
    private val cameraImageButton: View,
    private val galleryImageButton: View,
    private val videoImageButton: View,
    private val attachmentImageButton: View,
    private val attachGifImageButton: View,
    private val messageType: MessageModel.Type,
    private val analyticsWrapper: AnalyticsWrapper,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onVideoClick: () -> Unit,
    onAttachmentClick: () -> Unit,
    onSearchGifClick: () -> Unit,
) : Renderer<AttachMediaButtonsRenderer.Param> {

    data class Param(val isAttachmentVisible: Boolean, val isCameraVisible: Boolean, val isAttachGifVisible: Boolean)

    init {
        cameraImageButton.setOnClickListener { onCameraClick() }
        galleryImageButton.setOnClickListener { onGalleryClick() }
        videoImageButton.setOnClickListener { onVideoClick() }
        attachmentImageButton.setOnClickListener { onAttachmentClick() }
        attachGifImageButton.setOnClickListener {
            analyticsWrapper.sendEventWithContentType("Search GIF", messageType.type)
            onSearchGifClick()
        }
    }

    override fun render(item: Param) {
        // GONE rather than INVISIBLE, so hidden buttons take no room in the row.
        cameraImageButton.visibility = if (item.isCameraVisible) View.VISIBLE else View.GONE
        listOf(galleryImageButton, videoImageButton, attachmentImageButton).forEach {
            it.visibility = if (item.isAttachmentVisible) View.VISIBLE else View.GONE
        }
        // GIF needs both flags. For example, isAttachGifVisible true with isAttachmentVisible
        // false hides it.
        attachGifImageButton.visibility = if (item.isAttachGifVisible && item.isAttachmentVisible) View.VISIBLE else View.GONE
    }
}
