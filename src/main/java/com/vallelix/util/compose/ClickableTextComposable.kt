package com.vallelix.util.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * A version of Text that supports clicks and long-press with index information for the given text. A pointerInput
 * Modifier is hooked to handle both click and long-press.
 *
 * See [Text] for a description of the general functionality.
 *
 * @param text The text to be displayed.
 * @param modifier [Modifier] to apply to this layout node.
 * @param color [Color] to apply to the text. If [Color.Unspecified], and [style] has no color set,
 * this will be [LocalContentColor].
 * @param fontSize The size of glyphs to use when painting the text. See [TextStyle.fontSize].
 * @param style style configuration for the text such as color, font, line height etc.
 * @param softWrap Whether the text should break at soft line breaks.
 * If false, the glyphs in the text will be positioned as if there was unlimited horizontal
 * space. If [softWrap] is false, [overflow], and [TextAlign] may have unexpected effects.
 * @param overflow How visual overflow should be handled.
 * @param maxLines An optional maximum number of lines for the text to span, wrapping
 * if necessary. If the text exceeds the given number of lines, it will be truncated according
 * to [overflow] and [softWrap].
 * @param onTextLayout Callback invoked when a new text layout is calculated.
 * @param onClick Called with the character offset of the tapped position.
 * @param onLongClick Called on a long-press anywhere on the text.
 */
@Composable
fun ClickableTextComposable(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    style: TextStyle = TextStyle.Default,
    softWrap: Boolean = true,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    onClick: ((Int) -> Unit),
    onLongClick: () -> Unit
) {
    // Holds the latest layout so a tap position can be mapped to a character offset. It stays null
    // until the first layout pass, and taps arriving before then are ignored.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    // The gesture block is remembered against both callbacks so it picks up new lambdas. The
    // pointerInput key is only onClick, so a changed onLongClick alone does not restart the
    // detector.
    val pressIndicator = Modifier.pointerInput(onClick, remember<suspend PointerInputScope.() -> Unit>(onClick, onLongClick) {
        {
            // Long-press reports no offset, while a tap reports the offset of the character
            // nearest the touch point.
            detectTapGestures(onLongPress = { onLongClick() },
                    onTap = { position ->
                        layoutResult.value?.let { layout ->
                            onClick(layout.getOffsetForPosition(position))
                        }
                    })
        }
    })
    // Wraps the caller's callback so the layout is captured first and the caller still receives
    // every layout result.
    val onTextLayoutWrapper = remember(onTextLayout) {
        { textLayoutResult: TextLayoutResult ->
            layoutResult.value = textLayoutResult
            onTextLayout(textLayoutResult)
        }
    }

    // The press modifier is chained after the caller's modifier, so the caller's size and padding
    // apply before gesture handling.
    Text(
            text, modifier.then(pressIndicator), color, fontSize,
            overflow = overflow, softWrap = softWrap, maxLines = maxLines,
            onTextLayout = onTextLayoutWrapper, style = style
    )
}
