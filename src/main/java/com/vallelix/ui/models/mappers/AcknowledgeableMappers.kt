/*
 * Copies a news item's two acknowledgement flags into a private value that implements
 * Acknowledgeable, so the UI gets only those flags.
 */
package com.vallelix.ui.models.mappers

import com.vallelix.module.data.model.domain.NewsModel
import com.vallelix.ui.models.Acknowledgeable

private data class AcknowledgeableUiModel(override val isAcknowledgeable: Boolean, override val isAcknowledgedByUser: Boolean) : Acknowledgeable

fun NewsModel.toAcknowledgeableUiModel(): Acknowledgeable = AcknowledgeableUiModel(isAcknowledgeable, isAcknowledgedByUser)
