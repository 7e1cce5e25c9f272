package com.vallelix.ui.activities.custompage

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs

/** The arguments of a custom page: the page, and the journey when it is a journey's step. */
data class CustomPageFragmentArgs(val pageEid: String, val journeyEid: String? = null) : NavArgs {

    /**
     * Keys must match fromBundle. journeyEid is stored even when null and reads back as null.
     */
    fun toBundle(): Bundle = bundleOf("pageEid" to pageEid, "journeyEid" to journeyEid)

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CustomPageFragmentArgs = CustomPageFragmentArgs(
            requireNotNull(bundle.getString("pageEid")) { "Argument \"pageEid\" is missing" },
            bundle.getString("journeyEid")
        )
    }
}
