/*
 * Hosts the screen for writing a new update or editing an existing update or comment, in either a
 * markdown editor or a legacy plain-text editor picked by an intent extra. onCreate reads extras
 * and saved state, wires the matching editor and buttons, then initialises ComposeMessageViewModel
 * and observes its ComposeState. Each state emission goes through onChanged, which redraws the
 * send button, text, recipient, mention suggestions, embed and attachments, and acts on one-off
 * values such as errors, resize prompts and success. User actions such as typing, picking media,
 * choosing a recipient or tapping a suggestion go to the view model, keyed by networkEid and
 * messageEid, and return as new state.
 */
package com.vallelix.feature.compose.message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VideoOnly
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.controller.adapter.delegates.HorizontalComposeVideoAttachmentDelegate
import com.vallelix.controller.adapter.delegates.UserAdapterDelegate
import com.vallelix.controller.adapter.delegates.renderers.AttachMediaButtonsRenderer
import com.vallelix.controller.adapter.delegates.renderers.ComposeAttachmentsRenderer
import com.vallelix.controller.adapter.delegates.renderers.EmbedUrlRenderer
import com.vallelix.controller.adapter.delegates.renderers.uploads.ResizeImageLoadingRenderer
import com.vallelix.controller.message.MentionSpan
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.isVisible
import com.vallelix.extensions.sendImageResizingEvent
import com.vallelix.extensions.setTextSilently
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.giphy.launchGiphySelection
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.feature.groupselection.GroupSelectionCollectionType
import com.vallelix.feature.groupselection.groupSelectionLauncher
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.models.UserUiModel
import com.vallelix.ui.view.markdown.MarkdownEditText
import com.vallelix.ui.view.markdown.controls.MarkdownEditorEvent
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.DialogUtils
import com.vallelix.util.FileUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.TypefaceUtils
import com.vallelix.util.UiUtils
import com.vallelix.util.contracts.GetVisualMediaContract
import com.vallelix.util.files.visualMediaPickerLauncher
import com.vallelix.util.helper.CaptureImageIntentHolder
import com.vallelix.util.helper.SimpleTextWatcher
import com.vallelix.util.hideSoftKeyboard
import com.vallelix.util.unsafeLazy
import dagger.android.AndroidInjection
import io.noties.markwon.Markwon
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.min
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityComposeUpdateBinding

/**
 * The activity observes its own view model, so onChanged is the single place where ComposeState
 * reaches the views.
 */
class ComposeMessageActivity : AppCompatActivity(), Observer<ComposeState> {

    @Inject
    lateinit var viewModelProviderFactory: ViewModelProvider.Factory

    @Inject
    lateinit var markwon: Markwon

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    @Inject
    lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo

    internal lateinit var viewModel: ComposeMessageViewModel

    private lateinit var binding: ActivityComposeUpdateBinding

    /**
     * This is the height of one suggestion row, used to cap the mention list at two and a half
     * rows.
     */
    private val mentionsRowSize by unsafeLazy { resources.getDimensionPixelSize(R.dimen.row_item_of_compact_list_height) }
    /**
     * This holds the destination file for a camera capture between starting the camera and getting
     * its result, and is saved and restored so that file survives activity recreation.
     */
    private val captureIntentHolder = CaptureImageIntentHolder()

    private lateinit var imagesAttachmentRenderer: ComposeAttachmentsRenderer
    private lateinit var filesAttachmentRenderer: ComposeAttachmentsRenderer
    private lateinit var embedRenderer: EmbedUrlRenderer
    private lateinit var resizeImageLoadingRenderer: ResizeImageLoadingRenderer
    /**
     * The video list is diffed on each render against the items it already holds.
     */
    private val videosAdapter = DelegatableAdapter()
    private val mentionsAdapter = DelegatableAdapter()
    /**
     * The click listener on this delegate is replaced on every render that has suggestions, so it
     * always uses that state's mention range.
     */
    private val userAdapterDelegate = UserAdapterDelegate(UserListAdapter.ItemType.MENTIONS)

    /**
     * These are lazy because binding is only assigned in onCreate, and reading them before
     * inflation would fail.
     */
    private val markdownActionControlBinding by lazy {binding.markdownActionControl }
    private val markdownComposerActionsBinding by lazy { binding.markdownActionControl.markdownComposerActions }
    private val legacyActionControlBinding by lazy {binding.legacyActionControl }
    private lateinit var attachMediaButtonsRenderer: AttachMediaButtonsRenderer
    /**
     * This is read once in onCreate, and later renders use this cached value for the gif menu and
     * gif button.
     */
    private var isGiphyIntegrationEnabled = false

    /**
     * This is the current recipient. It is kept in sync from the picker and from state, and it is
     * saved across recreation.
     */
    private lateinit var recipientEid: String
    internal lateinit var messageEid: String
    internal lateinit var messageModelType: MessageModel.Type
    /**
     * Once set to true from a rendered recipient, this flag is never reset to false in this class.
     */
    private var isRecipientSelected: Boolean = false
    private var isEditing: Boolean = false
    private var isMentioningEnabled = true

    /**
     * These casts require the extras to be present, so a missing MESSAGE_TYPE or NETWORK_EID
     * throws on first access.
     */
    internal val messageType: String by unsafeLazy { intent.extras?.getString("MESSAGE_TYPE") as String }
    private val networkEid: String by unsafeLazy { intent.extras?.getString("NETWORK_EID") as String }
    private val recipientName: String? by unsafeLazy { intent.extras?.getString("RECIPIENT_NAME") }
    /**
     * Both flags default to false when the extra is absent. Only newUpdateIntent sets
     * RECIPIENT_ALLOW_CHANGE.
     */
    private val isRecipientUpdateAllowed: Boolean by unsafeLazy { intent.extras?.getBoolean("RECIPIENT_ALLOW_CHANGE", false) == true }
    private val isMarkdownMessage: Boolean by unsafeLazy { intent.extras?.getBoolean(MOBILE_MARKDOWN_EDITOR_ENABLED, false) == true }

    /**
     * This picks the send button of whichever action bar is visible. onBackPressed also reads its
     * enabled state as the sign of unsent content.
     */
    private val sendImageButton: ImageButton by lazy {
        if (isMarkdownMessage) {
            markdownActionControlBinding.sendImageButton
        } else {
            legacyActionControlBinding.sendImageButton
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the injected factory, markwon and toggle
        // repository are set before anything below uses them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        binding = ActivityComposeUpdateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this, viewModelProviderFactory).get(ComposeMessageViewModel::class.java)

        // Precedence runs from the saved recipient, to the RECIPIENT_EID extra, to the network
        // itself. This way a recipient picked before recreation wins, and a missing recipient
        // means posting to the whole network.
        recipientEid = savedInstanceState?.getString(STATE_RECIPIENT_EID) ?:
                intent.extras?.getString("RECIPIENT_EID") ?: networkEid

        // Only the edit intents carry MESSAGE_EID, so its presence alone marks edit mode.
        isEditing = intent.hasExtra("MESSAGE_EID")
        // A new message gets a temporary eid until it is sent
        messageEid = intent.extras?.getString("MESSAGE_EID") ?: savedInstanceState?.getString(STATE_MESSAGE_EID) ?: ("new_" + System.currentTimeMillis())
        isRecipientSelected = savedInstanceState?.getBoolean(STATE_IS_RECIPIENT_SELECTED) ?: false
        // Mentions default to enabled; only editCommentIntent can turn them off.
        isMentioningEnabled = intent.extras?.getBoolean(IS_MENTIONS_ENABLED, true) ?: true
        messageModelType = MessageModel.Type.fromLegacy(messageType)

        // This is a blocking read of the combined toggles, done once per activity instance.
        isGiphyIntegrationEnabled = featureToggleRepositoryCo.getCombinedTogglesBlocking().isGiphyIntegrationEnabled()

        embedRenderer = EmbedUrlRenderer(binding.urlEmbedRelativeLayout, binding.urlEmbedRelativeLayout.findViewById(R.id.message_embed_layout))

        // All views and renderers must exist before observeUiState below, because observing may
        // call onChanged, which uses every lateinit renderer.
        setupEditorUI(isMarkdownMessage)

        initAttachmentsUi()
        initMentionsUi()
        initRecipientsUi(isEditing)
        // hasReadMessage is true only while no recipient has been selected in this session or a
        // restored one.
        viewModel.init(
            networkEid,
            messageEid,
            messageModelType,
            recipientEid,
            null,
            isEditing = isEditing,
            hasReadMessage = !isRecipientSelected,
            hasMarkdownColors = isMarkdownMessage,
        )
        viewModel.observeUiState(this, this)

        // The camera holder's file is restored only on recreation, matching saveState in
        // onSaveInstanceState.
        savedInstanceState?.run {
            captureIntentHolder.restoreState(savedInstanceState)
        }
    }

    /**
     * This shows or hides the mention button of the active action bar and prepares the suggestion
     * list shown above the editor.
     */
    private fun initMentionsUi() {
        if (isMarkdownMessage) {
            markdownComposerActionsBinding.mentionImageButton.visibility = if (isMentioningEnabled) View.VISIBLE else View.GONE
        } else {
            legacyActionControlBinding.contentMentionImageButton.visibility = if (isMentioningEnabled) View.VISIBLE else View.GONE
        }

        with(binding.mentionsRecyclerView) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ComposeMessageActivity)
            // Nested scrolling is off, and the height is set explicitly in renderUserSuggestions.
            isNestedScrollingEnabled = false
        }
        mentionsAdapter.addDelegate(userAdapterDelegate)
        binding.mentionsRecyclerView.adapter = mentionsAdapter
    }

    /**
     * Exactly one editor and one action bar are made visible. Both paths share bodyTextWatcher,
     * but the markdown send passes the editor's markdown string plus the markdown flag, while the
     * legacy send passes the Editable with its MentionSpans.
     */
    private fun setupEditorUI(isMarkdownMessage: Boolean) {
        binding.contentEditTextMarkDown.visibility = if (isMarkdownMessage) View.VISIBLE else View.GONE
        markdownActionControlBinding.markdownActionControlLayout.visibility = if (isMarkdownMessage) View.VISIBLE else View.GONE
        binding.contentEditText.visibility = if (!isMarkdownMessage) View.VISIBLE else View.GONE
        legacyActionControlBinding.legacyActionControlLayout.visibility = if (!isMarkdownMessage) View.VISIBLE else View.GONE

        if (isMarkdownMessage) {
            initMarkdownEditor()
            initMarkdownEditPanel()
            binding.contentEditTextMarkDown.addTextChangedListener(bodyTextWatcher)
            // The text is read when the button is clicked, not when the listener is set.
            sendImageButton.setOnClickListener {
                val htmlText: String = binding.contentEditTextMarkDown.markdown
                viewModel.sendMessage(networkEid, messageEid, htmlText, isEditing, isMarkdownMessage)
            }
            markdownComposerActionsBinding.mentionImageButton.setOnClickListener { startMention(binding.contentEditTextMarkDown) }
        } else {
            binding.contentEditText.addTextChangedListener(bodyTextWatcher)
            sendImageButton.setOnClickListener {
                viewModel.sendMessage(networkEid, messageEid, binding.contentEditText.text, isEditing)
            }
            legacyActionControlBinding.contentMentionImageButton.setOnClickListener { startMention(binding.contentEditText) }
        }
    }

    /**
     * This watcher is shared by both editors. Programmatic edits, such as restored text and
     * inserted mentions, detach it first so the view model only sees user typing. It is a property
     * initialiser, so it exists before onCreate attaches it.
     */
    private val bodyTextWatcher = object : SimpleTextWatcher {

        override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
            // With mentions disabled, only afterTextChanged reaches the view model.
            if (!isMentioningEnabled) return

            // start and count describe the range just inserted. From this range the view model
            // decides whether to offer user suggestions.
            viewModel.checkMentions(networkEid, messageEid, sequence, start, count)
        }

        override fun afterTextChanged(editable: Editable) {
            viewModel.bodyChanged(
                networkEid,
                messageEid,
                editable,
                messageModelType,
                isMarkdownMessage,
            )
        }
    }

    /**
     * This saves the three values onCreate reads back first, plus the pending camera file.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(STATE_MESSAGE_EID, messageEid)
        outState.putString(STATE_RECIPIENT_EID, recipientEid)
        outState.putBoolean(STATE_IS_RECIPIENT_SELECTED, isRecipientSelected)
        captureIntentHolder.saveState(outState)
    }

    private val selectedRecipientLauncher by groupSelectionLauncher(this) {
        // The cast requires the picker to return a Group result; any other subtype throws a
        // ClassCastException here.
        handleSelectedRecipient(it as GroupSelectionActivity.SelectedRecipientExtra.Group)
    }

    /**
     * This stores the picked group as the recipient. A NETWORK group type becomes
     * RecipientModel.Type.NETWORK, and every other type becomes GROUP.
     */
    private fun handleSelectedRecipient(group: GroupSelectionActivity.SelectedRecipientExtra.Group) {
        recipientEid = group.groupEid
        viewModel.setRecipient(
            networkEid, messageEid, messageModelType, recipientEid,
            if (group.groupType == GroupType.NETWORK) RecipientModel.Type.NETWORK
            else RecipientModel.Type.GROUP, group.groupName, false
        )
    }

    /**
     * Picked image URIs go to uploadImages with no shrink choice, so the view model may ask about
     * resizing through showImageResizeConfirmation.
     */
    private val imagePickerLauncher by visualMediaPickerLauncher { imageUris ->
        uploadImages(imageUris.map { it.toString() })
    }

    /**
     * Only the first URI is uploaded, and first() throws if the picker delivers an empty list.
     */
    private val videoPickerLauncher by visualMediaPickerLauncher("pickVideo", GetVisualMediaContract(1)) { videoUris ->
        val uri = videoUris.first().toString()
        viewModel.uploadFile(
            messageEid = messageEid,
            attachmentFileUri = uri,
            attachmentType = "video",
            messageType = messageModelType,
        )
    }

    /**
     * This handles the camera capture and the file chooser. A non-OK result drops the pending
     * camera file, and other cancelled requests are ignored. OK results are uploaded under the
     * current messageEid as "image" or "file".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO_PERMISSION_REQUEST) {
                captureIntentHolder.clear()
            }
            return
        }

        when (requestCode) {
            // If no destination file is held, for example after the holder was cleared, nothing is
            // uploaded.
            REQUEST_TAKE_PHOTO_PERMISSION_REQUEST -> captureIntentHolder.destinationFile?.let {
                val uri = Uri.fromFile(it).toString()
                viewModel.uploadFile(
                    messageEid = messageEid,
                    attachmentFileUri = uri,
                    attachmentType = "image",
                    messageType = messageModelType,
                )
            }
            REQUEST_FILE_CHOOSER -> data?.data?.let {
                viewModel.uploadFile(
                    messageEid = messageEid,
                    attachmentFileUri = it.toString(),
                    attachmentType = "file",
                    messageType = messageModelType,
                )
            }
        }
    }

    /**
     * For request code 201 the camera permission is checked again. If it is granted, the capture
     * starts with the same request code the camera buttons use, so the result still lands in
     * onActivityResult.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            201 -> {
                if (PermissionUtil.hasCameraPermission(this@ComposeMessageActivity)) {
                    PermissionUtil.showMessagePermissionGranted()
                    val cameraIntent = captureIntentHolder.createCaptureIntent(this@ComposeMessageActivity)
                    startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO_PERMISSION_REQUEST)
                } else {
                    PermissionUtil.showMessagePermissionDenied()
                }
            }
        }
    }

    /**
     * An enabled send button means the status is CAN_SEND, so there is content worth confirming
     * before leaving. Discard tells the view model to drop changes and then finishes, while
     * Continue only dismisses the dialog.
     */
    override fun onBackPressed() {
        if (sendImageButton.isEnabled) {
            AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.COMPOSE_MESSAGE_DISCARD_TITLE)
                    .setMessage(R.string.COMPOSE_MESSAGE_DISCARD_CONFIRMATION)
                    .setNegativeButton(R.string.DISCARD_BUTTON) { _, _ ->
                        viewModel.discardChanges(messageEid)
                        // This calls the activity's own super.onBackPressed from inside the dialog
                        // lambda, so it finishes only after discardChanges.
                        super.onBackPressed()
                    }
                    .setPositiveButton(R.string.COMPOSE_MESSAGE_CONTINUE_BUTTON, null)
                    .create()
                    .show()
        } else super.onBackPressed()
    }

    /**
     * Renders run in a fixed order, then the one-off values are handled. Each one-off value is
     * acted on only when get(state) returns non-null. Success is checked last because it finishes
     * the activity.
     */
    override fun onChanged(state: ComposeState) {
        with(state) {
            renderSendButton(this)
            renderMessageText(this)
            renderRecipient(this.recipient)
            renderUserSuggestions(this)
            renderEmbedUrl(this)
            renderAttachments(this)
            // attachMediaButtonsRenderer is only created in the markdown setup, so it must not be
            // called for the legacy editor.
            if (isMarkdownMessage) {
                renderAttachMediaButtons(this)
            }

            // Keeping recipientEid current means onSaveInstanceState stores the latest recipient,
            // whether it came from the picker or from the view model.
            state.recipient?.let { recipientEid = it.eid }
            if (state.recipient != null) {
                isRecipientSelected = true
            }

            state.error.get(state)?.let {
                ErrorHandler.handleError(this@ComposeMessageActivity, it)
            }

            state.showImageResizeConfirmation.get(state)?.let {
                showImageResizeConfirmation(it.imageUris, it.invalidImagesCount)
            }

            state.openImages.get(state)?.let {
                navigateToFullScreenImageActivity(it.imageUrls, it.imageNames, it.selectedItemPosition)
            }

            // On success the keyboard is hidden and the caller receives RESULT_OK with an empty
            // intent.
            if (state.sendingSucceed.get(state) != null) {
                hideSoftKeyboard()
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }
        }
    }

    private fun navigateToFullScreenImageActivity(imageUrls: List<String>, imageNames: List<String>, selectedItemPosition: Int) {
        val intent = FullscreenImageActivity.getStartIntent(this, selectedItemPosition, imageUrls, imageNames, messageModelType)
        startActivity(intent)
    }

    /**
     * The dialog receives the invalid-image count and the total number of picked URIs. Either
     * button logs the choice and re-uploads the same URIs with an explicit shrink flag instead of
     * null.
     */
    private fun showImageResizeConfirmation(imageUris: List<String>, imagesCount: Int) {
        val fragmentManager = supportFragmentManager
        DialogUtils.showResizeImageConfirmationDialog(
                this, fragmentManager, imagesCount, imageUris.size,
                positiveButtonClickListener = {
                    sendImageResizingEvent(true)
                    uploadImages(imageUris, true)
                },
                negativeButtonClickListener = {
                    sendImageResizingEvent(false)
                    uploadImages(imageUris, false)
                }
        )
    }

    /**
     * In edit mode the recipient row uses fixed grey and blue colours and is never clickable. When
     * creating, it uses the network toolbar colour and opens the picker only if
     * RECIPIENT_ALLOW_CHANGE was set.
     */
    private fun initRecipientsUi(isEditing: Boolean) {
        with(binding.recipientIconTextView) {
            typeface = TypefaceUtils.getTypefaceAwesome(this@ComposeMessageActivity) }

        val textColor = if (isEditing) getColorCompat(R.color.blue_40) else NetworkColors.getInstance().toolbarBgColor
        binding.recipientIconTextView.setTextColor(textColor)
        binding.recipientTextView.setTextColor(textColor)

        val secondaryTextColor = if (isEditing) getColorCompat(R.color.silver_chalice_40) else getColorCompat(R.color.message_secondary_text_color)
        binding.composeToTextView.setTextColor(secondaryTextColor)

        if (!isEditing && isRecipientUpdateAllowed) {
            binding.recipientLinearLayout.setOnClickListener {
                onSelectRecipientClick()
            }
        }

        // The RECIPIENT_NAME extra fills the label at once, and renderRecipient keeps preferring
        // it over the state's name.
        recipientName?.let {
            binding.recipientTextView.text = it
        }
    }

    /**
     * Selecting text swaps the bottom action buttons for the formatting toolbar. Clearing the body
     * refreshes the toolbar's style state, and other editor events are ignored.
     */
    private fun initMarkdownEditor() {
        binding.contentEditTextMarkDown.setMarkwon(markwon)
        binding.contentEditTextMarkDown.setMarkdownEditorEventListener { event ->
            when (event) {
                MarkdownEditorEvent.OnTextSelected -> {
                    markdownComposerActionsBinding.markdownToolbar.isVisible = true
                    markdownComposerActionsBinding.bottomActionButtonsScrollView.isVisible = false
                }

                MarkdownEditorEvent.OnBodyCleared -> {
                    markdownComposerActionsBinding.markdownToolbar.updateStyles()
                }

                else -> Unit
            }
        }
    }

    /**
     * The format button and the toolbar's cancel listener toggle between the formatting toolbar
     * and the media buttons. The media buttons start the same flows as the legacy popup menu.
     */
    private fun initMarkdownEditPanel() {
        markdownComposerActionsBinding.markdownToolbar.setOnCancelListener(onMarkdownFormatCancel)
        binding.contentEditTextMarkDown.setMarkdownToolbar(markdownComposerActionsBinding.markdownToolbar)

        markdownComposerActionsBinding.formatImageButton.setOnClickListener {
            markdownComposerActionsBinding.markdownToolbar.visibility = View.VISIBLE
            markdownComposerActionsBinding.bottomActionButtonsScrollView.visibility = View.GONE
        }

        // messageType is fixed to UPDATE here, whatever messageModelType is.
        attachMediaButtonsRenderer = AttachMediaButtonsRenderer(
            cameraImageButton = markdownComposerActionsBinding.attachMediaButtons.cameraImageButton,
            galleryImageButton = markdownComposerActionsBinding.attachMediaButtons.galleryImageButton,
            videoImageButton = markdownComposerActionsBinding.attachMediaButtons.videoImageButton,
            attachmentImageButton = markdownComposerActionsBinding.attachMediaButtons.attachmentImageButton,
            attachGifImageButton = markdownComposerActionsBinding.attachMediaButtons.attachGifImageButton,
            messageType = MessageModel.Type.UPDATE,
            analyticsWrapper = analyticsWrapper,
            onCameraClick = {
                if (PermissionUtil.ensureCameraPermission(this)) {
                    val intent = captureIntentHolder.createCaptureIntent(this)
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO_PERMISSION_REQUEST)
                }
            },
            onGalleryClick = {
                imagePickerLauncher.launch(PickVisualMediaRequest(ImageOnly))
            },
            onVideoClick = {
                videoPickerLauncher.launch(PickVisualMediaRequest(VideoOnly))
            },
            onAttachmentClick = {
                FileUtils.dispatchChooseFileIntentWithResult(this)
            },
            onSearchGifClick = {
                launchGiphySelection(this, InitMarkdownEditPanelGiphyCallback(this))
            }
        )
    }

    /**
     * This is the inverse of the format button. As a property initialiser it already exists when
     * initMarkdownEditPanel runs in onCreate.
     */
    private val onMarkdownFormatCancel = {
        markdownComposerActionsBinding.markdownToolbar.visibility = View.GONE
        markdownComposerActionsBinding.bottomActionButtonsScrollView.visibility = View.VISIBLE
    }

    /**
     * Images and gifs share one renderer. Clicking an image that is not a gif opens it through the
     * view model, gif clicks are ignored, and deleting an image also sends a removal event. Files
     * and videos only support deletion.
     */
    private fun initAttachmentsUi() {
        binding.videosRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        imagesAttachmentRenderer = ComposeAttachmentsRenderer(
            binding.imagesRecyclerView,
            type = ComposeAttachmentUiModel.AttachmentType.IMAGE,
            { image ->
                if (!image.isGif) {
                    viewModel.imageClicked(messageEid, messageModelType, image)
                }
            }
        ) {
            viewModel.deleteAttachment(networkEid, messageEid, it)
            viewModel.sendImageRemovedEvent(it, messageModelType)
        }
        filesAttachmentRenderer = ComposeAttachmentsRenderer(
            binding.filesRecyclerView,
            type = ComposeAttachmentUiModel.AttachmentType.FILE
        ) {
            viewModel.deleteAttachment(networkEid, messageEid, it)
        }
        resizeImageLoadingRenderer = ResizeImageLoadingRenderer(binding.resizeImageLoadingView.shimmerSkeletonLayout)
        videosAdapter.addDelegate(HorizontalComposeVideoAttachmentDelegate {
            viewModel.deleteAttachment(networkEid, messageEid, it)
        })
        binding.videosRecyclerView.adapter = videosAdapter
    }

    /**
     * This is the legacy editor's attachment menu. Each known item starts its flow and returns
     * true to consume the click, and unknown items return false.
     */
    private val menuCallBack = PopupMenu.OnMenuItemClickListener { item: MenuItem? ->
        when (item?.itemId) {
            R.id.action_take_photo -> {
                if (PermissionUtil.ensureCameraPermission(this)) {
                    startActivityForResult(captureIntentHolder.createCaptureIntent(this), REQUEST_TAKE_PHOTO_PERMISSION_REQUEST)
                }
                true
            }
            R.id.action_add_image -> {
                imagePickerLauncher.launch(PickVisualMediaRequest(ImageOnly))
                true
            }
            R.id.action_add_video -> {
                videoPickerLauncher.launch(PickVisualMediaRequest(VideoOnly))
                true
            }
            R.id.action_add_file -> {
                FileUtils.dispatchChooseFileIntentWithResult(this)
                true
            }
            R.id.action_add_gif -> {
                launchGiphySelection(this, MenuGiphyCallback(this))
                true
            }
            else -> false
        }
    }

    /**
     * This runs on every render, so the menu follows the current attachments. A video wins over an
     * image, and a new UPDATE without attachments gets its own menu regardless of the gif toggle.
     * For example, an edited update holding one image gets the has_image menu, or the with_gif
     * menu when giphy is enabled.
     */
    private fun initAttachmentsPopupMenu(state: ComposeState) {
        val attachImageButton = legacyActionControlBinding.attachImageButton

        val menuRes = when {
            state.hasVideoAttachment -> R.menu.menu_attachments_message_has_video
            state.hasImageAttachment -> if (!isGiphyIntegrationEnabled) R.menu.menu_attachments_message_has_image else R.menu.menu_attachments_message_with_gif
            !isEditing && messageType == MessageModel.Type.UPDATE.type -> R.menu.menu_attachments_message_update
            else -> if (!isGiphyIntegrationEnabled) R.menu.menu_attachments_message else R.menu.menu_attachments_message_with_gif
        }

        UiUtils.createPopupMenu(this, menuRes, attachImageButton, menuCallBack)
    }

    /**
     * Any video hides the attachment button, and any image or video hides the camera. For example,
     * with one image and no video the attachment button stays while the camera is hidden. The gif
     * button follows only the toggle.
     */
    private fun renderAttachMediaButtons(state: ComposeState) {
        val isAttachmentButtonVisible = !state.hasVideoAttachment
        val isCameraVisible = !state.hasVideoAttachment && !state.hasImageAttachment

        val createAttachMediaParam = AttachMediaButtonsRenderer.Param(
            isAttachmentVisible = isAttachmentButtonVisible,
            isCameraVisible = isCameraVisible,
            isAttachGifVisible = isGiphyIntegrationEnabled,
        )
        attachMediaButtonsRenderer.render(createAttachMediaParam)
    }

    /**
     * The button is enabled and tinted in the network colour only for CAN_SEND. While SENDING it
     * is hidden and the progress bar is shown. Any other status leaves it visible, disabled and
     * grey.
     */
    private fun renderSendButton(state: ComposeState) {
        val sendingProgressBar = if (isMarkdownMessage) {
            markdownActionControlBinding.sendingProgress
        } else {
            legacyActionControlBinding.sendingProgress
        }

        with(state) {
            val canSend = status == ComposeState.Status.CAN_SEND
            sendImageButton.isEnabled = canSend
            val color = if (canSend) NetworkColors.getInstance().toolbarBgColor else getColorCompat(R.color.grey)
            sendImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN)

            val isSending = state.status == ComposeState.Status.SENDING
            sendImageButton.isVisible = !isSending
            sendingProgressBar.isVisible = isSending
        }
    }

    /**
     * State text is written only while the editor is empty, so later emissions never overwrite
     * what the user typed. It is set silently so the restore is not fed back as a body change.
     */
    private fun renderMessageText(state: ComposeState) {
        val editText = if (isMarkdownMessage) {
            binding.contentEditTextMarkDown
        } else {
            binding.contentEditText
        }

        state.message.get(state)?.let { text ->
            val changedMessageUnhandled = if (editText.text.isNullOrEmpty()) text else null
            changedMessageUnhandled?.let {
                if (isMarkdownMessage) {
                    (editText as MarkdownEditText).setTextSilently(it, bodyTextWatcher)
                } else {
                    editText.setTextSilently(it.toString(), bodyTextWatcher)
                }
            }
        }
    }

    private fun renderAttachments(state: ComposeState) {
        // Gifs are listed after the images in the same strip.
        imagesAttachmentRenderer.render(state.images + state.gifs)
        filesAttachmentRenderer.render(state.files)
        resizeImageLoadingRenderer.render(state.isResizingImage)

        videosAdapter.setItemsWithDiffs(state.videos, CommonDiffUtilCallback(videosAdapter.items, state.videos))

        initAttachmentsPopupMenu(state)

        if (state.uploadAttachmentFailed.get(state) != null) {
            Toast.makeText(this, R.string.ERROR_ATTACHING_FILE, Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderEmbedUrl(state: ComposeState) {
        binding.urlEmbedPlaceholderImageView.isVisible = state.showEmbedPlaceholder
        binding.urlEmbedRelativeLayout.isVisible = state.embedUrl != null

        with(state.embedUrl) {
            if (this == null) return@with

            embedRenderer.render(this)
            binding.urlEmbedRemoveImageButton.setOnClickListener { viewModel.deleteUrlMeta(networkEid, messageEid, this) }
        }
    }

    private fun renderUserSuggestions(state: ComposeState) {
        binding.mentionsRecyclerView.isVisible = state.isShowUserSuggestions
        binding.bottomActionButtonsLinearLayout.isVisible = state.isShowFooterLayout

        // A null suggestions object clears the list.
        mentionsAdapter.setItems(state.userSuggestions?.suggestions.orEmpty())

        state.userSuggestions?.let {
            val layoutParams: ViewGroup.LayoutParams = binding.mentionsRecyclerView.layoutParams

            // Longer suggestion lists are capped at two and a half rows
            if (state.userSuggestions.suggestions.size > 2) {
                layoutParams.height = (mentionsRowSize * 2.5).toInt()

            } else {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            binding.mentionsRecyclerView.layoutParams = layoutParams

            // The listener captures this state's start and end, so a tap replaces exactly the
            // token range the view model reported, after clearing the suggestions.
            userAdapterDelegate.setListener(user = { user: UserUiModel ->
                viewModel.clearUserSuggestions()
                if (isMarkdownMessage) {
                    updateMentionMarkDown(state.userSuggestions.start, state.userSuggestions.end, user)
                } else {
                    updateLegacyMention(state.userSuggestions.start, state.userSuggestions.end, user)
                }
            })
        }
    }

    /**
     * The RECIPIENT_NAME extra overrides the state's name. When the recipient has neither an icon
     * URI nor icon text, both icon views keep their previous visibility.
     */
    private fun renderRecipient(recipient: RecipientUiModel?) {
        val name = recipientName ?: recipient?.name
        binding.recipientTextView.text = name

        val iconUrl: String? = recipient?.iconUri
        val iconText: String? = recipient?.iconText
        when {
            iconUrl != null -> {
                binding.recipientIconImageView.isVisible = true
                binding.recipientIconTextView.isVisible = false

                GlideApp.with(this)
                    .load(iconUrl)
                    .placeholder(R.drawable.grey_circle)
                    .circleCrop()
                    .into(binding.recipientIconImageView)
            }
            iconText != null -> {
                binding.recipientIconTextView.text = iconText
                binding.recipientIconImageView.isVisible = false
                binding.recipientIconTextView.isVisible = true
            }
        }
    }

    private fun onSelectRecipientClick() {
        val title = getString(R.string.COMPOSE_GROUP_PICKER_TITLE)
        selectedRecipientLauncher.launch(GroupSelectionActivity.getIntent(this, GroupSelectionCollectionType.RecipientPickerForUpdates(title)))
        // The slide animation is applied to the picker transition started just above.
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out)
    }

    /**
     * This inserts an "@" at the cursor or over the selection to start a mention, unless the range
     * already holds a mention span. A leading space is added unless the cursor is at the start or
     * after a space, newline or tab. For example, with "hi" and the cursor at 2 the text becomes
     * "hi @", while at 0 it becomes "@".
     */
    private fun startMention(editText: EditText) {
        // selectionStart and selectionEnd are -1 when there is no selection, so they are clamped
        // to 0 and then ordered.
        val start = max(editText.selectionStart, 0)
        val end = max(editText.selectionEnd, 0)

        val selectionStart = min(start, end)
        val selectionEnd = max(start, end)

        val text: Editable = editText.editableText
        val spans: Array<out Any?> = if (isMarkdownMessage) {
            text.getSpans(start, end, URLSpan::class.java)
        } else {
            text.getSpans(start, end, MentionSpan::class.java)
        }

        /** prevent from being triggered when user is editing existing mention */
        if (spans.isNotEmpty()) return

        val charBefore = if (selectionStart > 0) text.subSequence(selectionStart - 1, selectionStart).toString() else null
        val symbol = if (charBefore.isNullOrEmpty() || charBefore == " " || charBefore == "\n" || charBefore == "\t") "@" else " @"
        text.replace(selectionStart, selectionEnd, symbol)
    }

    /**
     * This replaces the typed range with the name plus a trailing space, spans only the name with
     * a MentionSpan, and puts the cursor after the space. For example, "Ann" over the range 5 to 7
     * gives a span from 5 to 8 and a cursor at 9. Nothing changes if the range already holds a
     * mention.
     */
    private fun updateLegacyMention(start: Int, end: Int, user: UserUiModel) {
        try {
            // The watcher is detached so this insertion is not reported as typing, and the finally
            // block reattaches it even if an edit throws.
            binding.contentEditText.removeTextChangedListener(bodyTextWatcher)

            val text: Editable = binding.contentEditText.text
            val spans: Array<out Any?> = text.getSpans(start, end, MentionSpan::class.java)
            if (spans.isEmpty()) {
                text.replace(start, end, "${user.name} ", 0, user.name.length + 1)
                text.setSpan(MentionSpan(user.eid, NetworkColors.getInstance().networkLinkColor), start, start + user.name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.contentEditText.setText(text)
                binding.contentEditText.setSelection(start + user.name.length + 1)
            }
        } finally {
            binding.contentEditText.addTextChangedListener(bodyTextWatcher)
        }
    }

    /**
     * The markdown mention becomes a link to the view model's networkPath followed by the user
     * eid. An existing URLSpan in the range blocks a second insertion, and the watcher is detached
     * the same way as in the legacy path.
     */
    private fun updateMentionMarkDown(start: Int, end: Int, user: UserUiModel) {
        try {
            binding.contentEditTextMarkDown.removeTextChangedListener(bodyTextWatcher)

            val text: Spanned = binding.contentEditTextMarkDown.text!!
            val spans: Array<out Any?> = text.getSpans(start, end, URLSpan::class.java)
            if (spans.isEmpty()) {
                binding.contentEditTextMarkDown.addMentionSpan(user.name,  "${viewModel.networkPath}${user.eid}", start, end)
            }
        } finally {
            binding.contentEditTextMarkDown.addTextChangedListener(bodyTextWatcher)
        }
    }

    /**
     * A null shrinkImage leaves the resize decision to the view model; true or false comes from
     * the resize dialog.
     */
    private fun uploadImages(imageUris: List<String>, shouldShrinkImage: Boolean? = null) {
        viewModel.uploadImages(
            messageEid = messageEid,
            imageUris = imageUris,
            messageType = messageModelType,
            shouldShrinkImages = shouldShrinkImage,
        )
    }

    private fun sendImageResizingEvent(isShrinkEnable: Boolean) {
        analyticsWrapper.sendImageResizingEvent(messageModelType, isShrinkEnable = isShrinkEnable)
    }

    companion object {
        const val STATE_IS_RECIPIENT_SELECTED = "STATE_IS_RECIPIENT_SELECTED"
        private const val IS_MENTIONS_ENABLED = "IS_MENTIONS_ENABLED"
        const val STATE_MESSAGE_EID = "STATE_MESSAGE_EID"
        const val STATE_RECIPIENT_EID = "STATE_RECIPIENT_EID"
        const val MOBILE_MARKDOWN_EDITOR_ENABLED = "MOBILE_MARKDOWN_EDITOR_ENABLED"
        /**
         * Request codes for startActivityForResult flows that are handled in onActivityResult.
         */
        private const val REQUEST_TAKE_PHOTO_PERMISSION_REQUEST = 301
        private const val REQUEST_FILE_CHOOSER = 401

        private fun baseIntent(context: Context) = Intent(context, ComposeMessageActivity::class.java)

        /**
         * A null recipientEid makes onCreate fall back to the network as the recipient.
         */
        fun newUpdateIntent(context: Context, networkEid: String, recipientEid: String?, recipientAllowChange: Boolean = false, isMarkdownEditorEnabled: Boolean): Intent {
            return baseIntent(context).apply {
                putExtra("NETWORK_EID", networkEid)
                putExtra("RECIPIENT_ALLOW_CHANGE", recipientAllowChange)
                putExtra("MESSAGE_TYPE", MessageModel.Type.UPDATE.type)
                putExtra("RECIPIENT_EID", recipientEid)
                putExtra(MOBILE_MARKDOWN_EDITOR_ENABLED, isMarkdownEditorEnabled)
            }
        }

        /**
         * No recipient or RECIPIENT_ALLOW_CHANGE extra is set, and the MESSAGE_EID extra alone
         * switches onCreate into edit mode.
         */
        fun editUpdateIntent(context: Context, networkEid: String, messageEid: String, isMarkdownEnabled: Boolean): Intent {
            return baseIntent(context).apply {
                putExtra("NETWORK_EID", networkEid)
                putExtra("MESSAGE_TYPE", MessageModel.Type.UPDATE.type)
                putExtra("MESSAGE_EID", messageEid)
                putExtra(MOBILE_MARKDOWN_EDITOR_ENABLED, isMarkdownEnabled)
            }
        }

        /**
         * No markdown extra is set, so comments are always edited in the legacy editor with a
         * fixed recipient name.
         */
        fun editCommentIntent(context: Context, networkEid: String, commentEid: String, recipientName: String, isMentioningEnabled: Boolean): Intent {
            return baseIntent(context).apply {
                putExtra("NETWORK_EID", networkEid)
                putExtra("MESSAGE_TYPE", MessageModel.Type.COMMENT.type)
                putExtra("MESSAGE_EID", commentEid)
                putExtra("RECIPIENT_NAME", recipientName)
                putExtra(IS_MENTIONS_ENABLED, isMentioningEnabled)
            }
        }
    }
}
