// Stand-in for WordPress Aztec's rich text view (not served by the registries here): a text view that
// holds the image and video tap listeners; the app's HtmlTextView renders the HTML and calls them.
package org.wordpress.aztec

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

open class AztecText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    interface OnImageTappedListener {
        fun onImageTapped(attrs: AztecAttributes, naturalWidth: Int, naturalHeight: Int)
    }

    interface OnVideoTappedListener {
        fun onVideoTapped(attrs: AztecAttributes)
    }

    protected var imageTapListener: OnImageTappedListener? = null
    protected var videoTapListener: OnVideoTappedListener? = null

    fun setOnImageTappedListener(listener: OnImageTappedListener?) {
        imageTapListener = listener
    }

    fun setOnVideoTappedListener(listener: OnVideoTappedListener?) {
        videoTapListener = listener
    }
}
