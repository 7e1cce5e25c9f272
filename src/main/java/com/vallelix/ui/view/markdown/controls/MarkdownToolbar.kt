package com.vallelix.ui.view.markdown.controls

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

/** Bold, italic and cancel buttons over the markdown editor's selection. */
class MarkdownToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** Wraps the editor's selection in [marker]; set by the editor. */
    var onStyle: ((marker: String) -> Unit)? = null
    /**
     * A no-op until a listener is set, so the cancel button can be tapped safely at any time.
     */
    private var onCancel: () -> Unit = {}
    /**
     * Bold and italic are kept so that updateStyles can reset them. Property initialisers run
     * before init, so the order is B, I, then cancel.
     */
    private val bold = button("B") { onStyle?.invoke("**") }
    private val italic = button("I") { onStyle?.invoke("_") }

    init {
        orientation = HORIZONTAL
        // The cancel button is added last and needs no reference.
        button("\u2715") { onCancel() }
    }

    private fun button(label: String, click: () -> Unit) = Button(context).also {
        it.text = label
        it.setOnClickListener { click() }
        addView(it)
    }

    fun setOnCancelListener(listener: () -> Unit) {
        onCancel = listener
    }

    /** Clears the buttons' active look. */
    fun updateStyles() {
        bold.isSelected = false
        italic.isSelected = false
    }
}
