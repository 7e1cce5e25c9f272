/*
 * Base for simple option sheets: a subclass supplies value-and-label pairs and a pick handler, and
 * this class builds one vertical row for each pair.
 */
package com.vallelix.feature.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A bottom sheet listing [options] as rows; a tap closes it and calls [onPicked]. */
abstract class OptionsSheet<T> : BottomSheetDialogFragment() {

    abstract val options: List<Pair<T, String>>

    abstract fun onPicked(option: T)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            // options is read once, when the view is made, and the rows follow its order.
            options.forEach { (option, label) ->
                addView(TextView(context).apply {
                    text = label
                    textSize = 16f
                    // The padding is in pixels and the text size in sp, so only the text scales
                    // with the user's font setting.
                    setPadding(48, 40, 48, 40)
                    setOnClickListener {
                        // Closing comes before onPicked, as in the other sheets.
                        dismiss()
                        onPicked(option)
                    }
                })
            }
        }
}
