// Stand-in for WordPress Aztec (not served by the registries here): a video in the text; a tap passes
// its attributes to the view's video listener.
package org.wordpress.aztec.spans

import android.text.style.ClickableSpan
import android.view.View
import org.wordpress.aztec.AztecAttributes

class AztecVideoSpan(val attributes: AztecAttributes, private val onTap: (AztecAttributes) -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) = onTap(attributes)
}
