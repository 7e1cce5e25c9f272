/*
 * Wraps the AndroidX multiple-item photo picker so callers always get a list of picked image or
 * video URIs. Building the intent and parsing the result both go to one inner
 * PickMultipleVisualMedia.
 */
package com.vallelix.util.contracts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/** The system's photo picker for up to [maxItems] images or videos. */
class GetVisualMediaContract(val maxItems: Int = DEFAULT_MAX_ITEMS) : ActivityResultContract<PickVisualMediaRequest, List<Uri>>() {

    /**
     * PickMultipleVisualMedia requires a limit above 1, so a maxItems of 0 or 1 becomes 2; for
     * example, maxItems = 1 still allows two picks.
     */
    private val multiple = ActivityResultContracts.PickMultipleVisualMedia(maxOf(maxItems, 2))

    override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent = multiple.createIntent(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> = multiple.parseResult(resultCode, intent)

    companion object {
        const val DEFAULT_MAX_ITEMS = 10
    }
}
