/*
 * Renders one conversation message in Jetpack Compose. ConversationMessage shows an optional
 * separator, then switches on the message type: announcements become a centred separator line, and
 * private messages become a spacer, a text card and one card per image. Text and file attachments
 * share one card. Its corner radii, side gutter and background depend on whether the sender is the
 * current user and on neighbouring messages by the same author, and image cards use the same shape
 * rule. Link and attachment taps go up through onUriClick and onAttachmentClick. Long presses copy
 * the trimmed body to the clipboard and show a toast.
 */
package com.vallelix.feature.conversations.thread

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.compose.theme.VallelixTheme
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.util.Logger
import com.vallelix.util.compose.ClickableTextComposable
import com.vallelix.util.compose.NetworkColorsComposableUtils
import com.vallelix.util.compose.getUrl
import com.vallelix.util.compose.linkify
import nl.vallelix.spar.R

/**
 * Draws the text centred between two 1dp lines, and each line stretches to fill the width the text
 * leaves on its side.
 */
@Composable
fun AnnouncementSeparator(message: String) {
    ConstraintLayout(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 0.dp,
                vertical = dimensionResource(id = R.dimen.grid_8)
            )
    ) {
        val (line1, text, line2) = createRefs()
        Box(
            Modifier
                .height(1.dp)
                .background(colorResource(id = R.color.message_lines_color))
                .constrainAs(line1) {
                    start.linkTo(parent.start)
                    end.linkTo(text.start)
                    centerVerticallyTo(text)
                    // fillToConstraints makes the content-less Box span from its start link to its
                    // end link; without it the line would have no width.
                    width = Dimension.fillToConstraints
                }
        )
        Text(
            text = message,
            Modifier
                .padding(
                    start = dimensionResource(id = R.dimen.grid_8),
                    top = 0.dp,
                    end = dimensionResource(id = R.dimen.grid_8),
                    bottom = 0.dp
                )
                .constrainAs(text) {
                    // The text links to both lines and each line links back to the text, so the
                    // three form a horizontal chain across the parent.
                    start.linkTo(line1.end)
                    end.linkTo(line2.start)
                },
            color = colorResource(id = R.color.grey_450),
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Box(
            Modifier
                .height(1.dp)
                .background(colorResource(id = R.color.message_lines_color))
                .constrainAs(line2) {
                    start.linkTo(text.end)
                    end.linkTo(parent.end)
                    centerVerticallyTo(text)
                    width = Dimension.fillToConstraints
                }
        )
    }
}

/**
 * Draws the optional beforeSeparator first, then content chosen by type. Types other than PRIVATE
 * and ANNOUNCEMENT draw nothing beyond that separator and only log a warning.
 */
@Composable
fun ConversationMessage(
    message: ConversationMessageUiModel,
    isOneOnOne: Boolean,
    onAttachmentClick: (AttachmentUiModel) -> Unit,
    onUriClick: (Uri) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        message.beforeSeparator?.let { AnnouncementSeparator(it) }

        when (message.type) {
            MessageModel.Type.PRIVATE -> {
                // The gap above the message is grid_4 when isNextMessageSameAuthor is true and
                // grid_16 otherwise, so consecutive messages from one author sit closer together.
                Spacer(
                    modifier = Modifier.height(
                        if (message.isNextMessageSameAuthor) {
                            dimensionResource(id = R.dimen.grid_4)
                        } else {
                            dimensionResource(id = R.dimen.grid_16)
                        }
                    )
                )
                // Both containers emit nothing when they have no content, so an image-only message
                // shows only image cards, and images always appear below the text card.
                TextContentContainer(message, isOneOnOne, onAttachmentClick, onUriClick)
                ImageContentContainer(message, isOneOnOne, onAttachmentClick)
            }
            MessageModel.Type.ANNOUNCEMENT -> AnnouncementSeparator(message.body)
            else -> Logger.reportWarning(
                message = "Unknown message type for conversation: ${message.type.type}"
            )
        }
    }
}

@Composable
private fun ColumnScope.ImageContentContainer(
    model: ConversationMessageUiModel,
    isOneOnOne: Boolean,
    onAttachmentClick: (AttachmentUiModel) -> Unit
) {
    // The ColumnScope receiver provides Modifier.align, which puts the image cards at the end edge
    // for own messages and at the start edge for others.
    if (model.images.isNotEmpty()) {
        ImagesContent(
            Modifier.align(
                getHorizontalAlignmentByPerson(model)
            ),
            isOneOnOne,
            model,
            onAttachmentClick
        )
    }
}

@Composable
private fun TextContentContainer(
    model: ConversationMessageUiModel,
    isOneOnOne: Boolean,
    onAttachmentClick: (AttachmentUiModel) -> Unit,
    onUriClick: (Uri) -> Unit
) {
    // Files are drawn inside the same card as the body, so the card appears if either is present.
    if (model.body.isNotEmpty() || model.files.isNotEmpty()) {
        val modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth(getHorizontalAlignmentByPerson(model), false)
        TextContent(modifier, model, isOneOnOne, onAttachmentClick, onUriClick)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TextContent(
    modifier: Modifier,
    model: ConversationMessageUiModel,
    isOneOnOne: Boolean,
    onAttachmentClick: (AttachmentUiModel) -> Unit,
    onUriClick: (Uri) -> Unit
) {
    val space40 = dimensionResource(id = R.dimen.grid_40)
    val space16 = dimensionResource(id = R.dimen.grid_16)
    // Adds a grid_40 gutter on the side away from the sender: own messages get it at the start and
    // others at the end, so bubbles stop short of the opposite edge.
    val (activeStartPadding, activeEndPadding) = remember(model.me) {
        if (model.me) {
            space40 to 0.dp
        } else {
            0.dp to space40
        }
    }
    // Images count as a "previous" same-author item because they are drawn below this card. With
    // images present, the bottom corner on the sender's side becomes 2dp to join the first image.
    val shape = remember(model.me, model.isPreviousMessageSameAuthor, model.isNextMessageSameAuthor) {
        getCardRoundedCornerShape(model.isPreviousMessageSameAuthor || model.images.isNotEmpty(), model.isNextMessageSameAuthor, model.me, space16)
    }
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    // Long press copies the raw body. combinedClickable requires an onClick, so an empty one is
    // passed.
    Card(
        modifier = modifier
            .padding(start = activeStartPadding, end = activeEndPadding)
            .combinedClickable(
                onLongClick = {
                    copyTextToClipboard(model.body, clipboardManager, context)
                },
                onClick = {}
            ),
        shape = shape,
        elevation = 0.dp
    ) {
        // The background sits on the inner Box, and the Card clips it to the rounded shape.
        Box(
            modifier = Modifier
                .background(getMessageBackgroundColor(model.me))
                .padding(dimensionResource(id = R.dimen.grid_16)),
            contentAlignment = Alignment.TopStart
        ) {
            CardContent(model, isOneOnOne, onAttachmentClick, onUriClick)
        }
    }
}

@Composable
private fun getMessageBackgroundColor(me: Boolean) = if (me) {
    colorResource(id = R.color.conversations_own_background)
} else {
    colorResource(id = R.color.conversations_others_background)
}

/**
 * Only the sender-side corners vary: the end corners for own messages and the start corners for
 * others. The top corner becomes 2dp when isNextMessageSameAuthor is true, and the bottom corner
 * when isPreviousMessageSameAuthor is true. Example: an own message with both flags true gets
 * topEnd = bottomEnd = 2dp while both start corners keep space16.
 */
private fun getCardRoundedCornerShape(
    isPreviousMessageSameAuthor: Boolean,
    isNextMessageSameAuthor: Boolean,
    me: Boolean,
    space16: Dp
) = if (me) {
    val topRight = if (isNextMessageSameAuthor) 2.dp else space16
    val bottomRight = if (isPreviousMessageSameAuthor) 2.dp else space16
    RoundedCornerShape(
        topStart = space16, bottomStart = space16, topEnd = topRight, bottomEnd = bottomRight
    )
} else {
    val topLeft = if (isNextMessageSameAuthor) 2.dp else space16
    val bottomLeft = if (isPreviousMessageSameAuthor) 2.dp else space16
    RoundedCornerShape(
        topStart = topLeft, bottomStart = bottomLeft, topEnd = space16, bottomEnd = space16
    )
}

/**
 * Draws one image in its own card, with the sender name above it when connectedSenderName is
 * non-empty. Tapping anywhere on the card reports the image through onAttachmentClick.
 */
@Composable
internal fun ImageContent(
    modifier: Modifier,
    connectedSenderName: String,
    image: AttachmentUiModel.Image,
    me: Boolean,
    isPreviousMessageSameAuthor: Boolean,
    isNextMessageSameAuthor: Boolean,
    onAttachmentClick: (AttachmentUiModel) -> Unit
) {
    val space16 = dimensionResource(id = R.dimen.grid_16)
    val shape =
        remember(me, isPreviousMessageSameAuthor, isNextMessageSameAuthor) {
            getCardRoundedCornerShape(
                isPreviousMessageSameAuthor,
                isNextMessageSameAuthor,
                me,
                space16
            )
        }

    // Keyed on the callback and the image, so clickable receives the same lambda across
    // recompositions until either one changes.
    val onClickAction = remember(onAttachmentClick, image) {
        { onAttachmentClick.invoke(image) }
    }

    Card(
        modifier = modifier
            .clickable(onClick = onClickAction),
        shape = shape,
        elevation = 0.dp,
        backgroundColor = getMessageBackgroundColor(me)
    ) {
        Column(
            modifier = Modifier
                .padding(dimensionResource(id = R.dimen.grid_16)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (connectedSenderName.isNotEmpty()) {
                SenderName(connectedSenderName)
                Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.grid_8)))
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(dimensionResource(id = R.dimen.grid_8))),
                contentAlignment = Alignment.TopStart
            ) {
                // Loads previewUrlBig with a crossfade and crops it to a fixed 1.3 width-to-height
                // ratio, so the card height follows its width.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(image.previewUrlBig)
                        .crossfade(true)
                        .build(),
                    contentDescription = "image content",
                    modifier = Modifier.aspectRatio(ratio = 1.3f),
                    contentScale = ContentScale.Crop
                )
                // The timestamp is drawn over the image's bottom-end corner; a null timestamp
                // shows as empty text.
                Text(
                    text = image.timestamp ?: "",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = dimensionResource(id = R.dimen.grid_8),
                            bottom = dimensionResource(id = R.dimen.grid_8)
                        )
                        .shadow(4.dp),
                    color = colorResource(id = R.color.white),
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * The BoxScope receiver lets the timestamp align to the Box's bottom-end corner, overlapping the
 * Column that holds the name, body and files.
 */
@Composable
private fun BoxScope.CardContent(
    model: ConversationMessageUiModel,
    isOneOnOne: Boolean,
    onAttachmentClick: (AttachmentUiModel) -> Unit,
    onUriClick: (Uri) -> Unit
) {
    Column() {
        // The sender name appears only on others' messages in threads that are not one-on-one.
        if (!model.me && !isOneOnOne) {
            SenderName(model.senderName)
            Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.grid_4)))
        }
        if (model.body.isNotEmpty()) {
            val annotatedText = getLinkAnnotatedString(model.body)

            val clipboardManager = LocalClipboardManager.current
            val context = LocalContext.current
            // PADDING is appended only to the displayed text, so the last line runs wide enough to
            // leave room for the overlaid timestamp; copying still uses the unpadded body.
            val annotatedTextWithPadding = annotatedText + AnnotatedString(PADDING)

            // The tap offset indexes the padded string, whose leading characters match
            // annotatedText. getUrl looks up a link at that offset, and a null result makes the
            // tap do nothing.
            val onUriClickAction = remember(annotatedText, onUriClick) {
                { offset: Int ->
                    annotatedText.getUrl(offset)?.let { onUriClick.invoke(Uri.parse(it)) }
                    // The explicit Unit gives the lambda the type (Int) -> Unit instead of the
                    // nullable result of let.
                    Unit
                }
            }

            ClickableTextComposable(
                text = annotatedTextWithPadding,
                color = colorResource(id = R.color.black_text),
                fontSize = 15.sp,
                onClick = onUriClickAction,
                onLongClick = {
                    copyTextToClipboard(model.body, clipboardManager, context)
                }
            )
        }
        // An extra grid_4 separates body and files, and each file adds its own grid_8, so the
        // first file sits grid_4 plus grid_8 below the text.
        if (model.body.isNotEmpty() && model.files.isNotEmpty()) {
            Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.grid_4)))
        }
        if (model.files.isNotEmpty()) {
            model.files.forEach { file ->
                Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.grid_8)))
                FileContent(file, onAttachmentClick)
            }
        }
    }
    // The timestamp is placed in the Box, not the Column, so it overlays the card's bottom-end
    // corner, with the space reserved by PADDING.
    Text(
        text = model.timestamp,
        modifier = Modifier
            .padding(top = dimensionResource(id = R.dimen.grid_4))
            .align(Alignment.BottomEnd),
        color = colorResource(
            id = if (model.me) {
                R.color.conversations_own_timestamp
            } else {
                R.color.conversations_others_timestamp
            }
        ),
        fontSize = 13.sp
    )
}

/**
 * The span style is rebuilt on each composition, but linkify runs again only when the text
 * changes, because remember is keyed on the text alone.
 */
@Composable
private fun getLinkAnnotatedString(text: String): AnnotatedString {
    val linkSpanStyle = SpanStyle(
        color = NetworkColorsComposableUtils.getLinkColor(),
        textDecoration = TextDecoration.Underline
    )
    return remember(text) {
        text.linkify(linkSpanStyle)
    }
}

/**
 * Used both for Column alignment and for wrapContentWidth, so text and images line up on the same
 * side.
 */
@Composable
private fun getHorizontalAlignmentByPerson(model: ConversationMessageUiModel) =
    if (model.me) Alignment.End else Alignment.Start

/**
 * Bold sender label, capped at three lines.
 */
@Composable
private fun SenderName(name: String) {
    Text(
        text = name,
        color = colorResource(id = R.color.black_text),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 3
    )
}

/**
 * Shows a row with the thumbnail drawable from thumbnailResId, then the name and size. The whole
 * row passes the file to onAttachmentClick when tapped.
 */
@Composable
private fun FileContent(
    file: AttachmentUiModel.File,
    onAttachmentClick: (AttachmentUiModel) -> Unit
) {
    val onClickAction = remember(onAttachmentClick, file) {
        { onAttachmentClick.invoke(file) }
    }
    Row(
        modifier = Modifier.clickable(onClick = onClickAction),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Image(
            painter = painterResource(id = file.thumbnailResId),
            contentDescription = file.mimeType
        )
        Spacer(modifier = Modifier.width(dimensionResource(id = R.dimen.grid_8)))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = file.name,
                color = colorResource(id = R.color.black_text),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // The size line also gets PADDING, so the timestamp has room when a file is the card's
            // last item.
            Text(
                text = file.size + PADDING,
                color = colorResource(id = R.color.silver_chalice),
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Each image card takes 85% of the available width. It treats the next image as a same-author
 * neighbour below and, for the first image, the body text as one above. Example: an own message
 * with a body, three images and no same-author neighbours gives image 0 both sender-side corners
 * at 2dp, and image 2 both at space16.
 */
@Composable
private fun ImagesContent(
    modifier: Modifier,
    isOneOnOne: Boolean,
    model: ConversationMessageUiModel,
    onAttachmentClick: (AttachmentUiModel) -> Unit
) {
    model.images.forEachIndexed { index, image ->
        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.grid_4)))
        ImageContent(
            modifier.fillMaxWidth(0.85f),
            if (!model.me && !isOneOnOne) model.senderName else "",
            image,
            model.me,
            model.isPreviousMessageSameAuthor || index < model.images.lastIndex,
            model.isNextMessageSameAuthor || (model.body.isNotEmpty() && index == 0),
            onAttachmentClick
        )
    }
}

/**
 * Trims surrounding whitespace before copying, then shows a short toast confirming the copy.
 */
private fun copyTextToClipboard(messageText: String, clipboardManager: ClipboardManager, context: Context) {
    clipboardManager.setText(AnnotatedString(messageText.trim()))
    Toast.makeText(context, R.string.MESSAGE_TEXT_COPIED, Toast.LENGTH_SHORT).show()
}

// Appended after text so its last line leaves room for the bottom-end timestamp
private const val PADDING = "                   \u00A0"

/**
 * Previews the text card for the provider's first message, aligned by its own me flag.
 */
@Preview
@Composable
private fun TextContentPreview(
    @PreviewParameter(ConversationThreadStateProvider::class) state: ConversationThreadState
) {
    val model = state.messages.first()
    VallelixTheme {
        Box(
            modifier = Modifier.padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            TextContent(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentWidth(if (model.me) Alignment.End else Alignment.Start, false),
                model = model,
                isOneOnOne = false,
                onAttachmentClick = {},
                onUriClick = {}
            )
        }
    }
}

@Preview
@Composable
private fun ImageContentPreview() {
    VallelixTheme { }
}

@Preview
@Composable
private fun AnnouncementSeparatorPreview(
    @PreviewParameter(ConversationThreadStateProvider::class) state: ConversationThreadState
) {
    VallelixTheme {
        // Uses the third message's body as separator text, so the provider must supply at least
        // three messages.
        AnnouncementSeparator(state.messages[2].body)
    }
}
