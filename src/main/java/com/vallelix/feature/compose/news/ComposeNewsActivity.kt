/*
 * Runs the news composer screen. It takes the network, news and recipient ids from the launching
 * intent or from saved state and hands them to ComposeNewsViewModel, then draws each
 * ComposeNewsState the view model sends back. User input goes one way into the view model through
 * text watchers, switches, menu items, option sheets, pickers and activity results. The view model
 * answers with a new state whose event fields, read with get(uiState), open dialogs, start
 * navigation or finish the screen. onCreate must bind views, read the ids and build the renderers
 * before initViewModel, because the view model's init and onChanged depend on all three.
 */
package com.vallelix.feature.compose.news

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.renderers.ComposeAttachmentsRenderer
import com.vallelix.controller.adapter.delegates.renderers.HeaderImageRenderer
import com.vallelix.controller.adapter.delegates.renderers.uploads.ResizeImageLoadingRenderer
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.empty
import com.vallelix.extensions.formatDateAndHourMinute
import com.vallelix.extensions.isToday
import com.vallelix.extensions.sendImageResizingEvent
import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.feature.groupselection.GroupSelectionCollectionType
import com.vallelix.feature.groupselection.groupSelectionLauncher
import com.vallelix.feature.header.Events
import com.vallelix.feature.options.AttachmentOption
import com.vallelix.feature.options.AttachmentsOptionsFragment
import com.vallelix.feature.options.HeaderOptionsFragment
import com.vallelix.module.data.model.domain.ComposeNewsModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RestrictableModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.activities.ImageCropperActivity
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.DialogUtils
import com.vallelix.util.FileUtils
import com.vallelix.util.ImageUtils
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.contracts.GetVisualMediaContract
import com.vallelix.util.files.visualMediaPickerLauncher
import com.vallelix.util.hideSoftKeyboard
import com.vallelix.util.helper.CaptureImageIntentHolder
import com.vallelix.util.helper.SimpleTextWatcher
import dagger.android.AndroidInjection
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityComposeNewsBinding

/**
 * Observes ComposeNewsState itself through onChanged. It is also the listener for both bottom
 * option sheets, so the sheets call onAttachmentOptionSelected and onNewsCoverOptionSelected on
 * this activity directly.
 */
class ComposeNewsActivity : AppCompatActivity(),
    Observer<ComposeNewsState>,
    AttachmentsOptionsFragment.Listener,
    HeaderOptionsFragment.Listener {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    @Inject
    lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo

    /**
     * Assigned only in initViewModel. Every click and watcher lambda set up earlier in onCreate
     * reads it when it fires, not when it is registered, so those lambdas must not run before
     * initViewModel.
     */
    private lateinit var composeNewsViewModel: ComposeNewsViewModel
    private lateinit var binding: ActivityComposeNewsBinding

    /**
     * Both ids are read in configureComposerWithMessageDetails and written back in
     * onSaveInstanceState, so a recreated activity keeps working on the same draft.
     */
    private lateinit var networkEid: String
    private lateinit var newsEid: String

    /**
     * Keeps the destination file of an attachment photo between launching the camera and the
     * ASK_FOR_CAPTURE_IMAGE_REQUEST_CODE result. Its state is saved and restored with the
     * activity.
     */
    private val captureIntentHolder = CaptureImageIntentHolder()
    private var recipientEid: String? = null
    /**
     * When true, onCreate attaches no recipient click listeners, so the user cannot remove or
     * change the recipient.
     */
    private var isSingleRecipient = false
    /**
     * True only when the launching intent carried NEWS_EID, as editNewsIntent adds it. It chooses
     * the editing layouts in initComposer and is passed to loadNews and onSendClicked.
     */
    private var isEditing = false

    /**
     * Cached in onCreateOptionsMenu so onPrepareOptionsMenu can update it. It stays null until the
     * menu has been created.
     */
    private var sendMenuItem: MenuItem? = null
    /**
     * Written from the toggleAttachMenu event. onPrepareOptionsMenu applies it after
     * invalidateOptionsMenu.
     */
    private var isAttachMenuVisible = true
    /**
     * Starts false, so Send is disabled until a state arrives with status CAN_SEND and no header
     * image upload in progress.
     */
    private var isSendingEnabled = false
    private lateinit var headerImageRenderer: HeaderImageRenderer
    private lateinit var imagesAttachmentRenderer: ComposeAttachmentsRenderer
    private lateinit var filesAttachmentRenderer: ComposeAttachmentsRenderer
    private lateinit var resizeImageLoadingRenderer: ResizeImageLoadingRenderer

    /**
     * Takes the picked recipient as a group and loads it by its eid. The view model's next state
     * then redraws the recipient row in setRecipient.
     */
    private val selectedRecipientLauncher = groupSelectionLauncher { extra ->
        val group = extra as GroupSelectionActivity.SelectedRecipientExtra.Group
        composeNewsViewModel.loadRecipient(group.groupEid)
    }

    /**
     * Picker URIs are turned into strings and sent through uploadImages with resize left null. Any
     * resize question comes back later as showImageResizeConfirmation.
     */
    private val imagePickerLauncher = visualMediaPickerLauncher(
        key = "pickImage"
    ) { uris ->
        uploadImages(uris.map { it.toString() })
    }

    /**
     * Only the first returned URI is uploaded, tagged with the "video" mime type as a NEWS
     * attachment under the current newsEid.
     */
    private val videoPickerLauncher = visualMediaPickerLauncher(
        key = "pickVideo",
        contract = GetVisualMediaContract(1)
    ) { uris ->
        composeNewsViewModel.uploadFile(
            newsEid = newsEid,
            filePath = uris.first().toString(),
            mimeType = "video",
            contentType = MessageModel.Type.NEWS
        )
    }

    /**
     * The first picked image goes to the view model as the new header image. The crop step, if
     * any, is triggered later by cropAbleImage in handleImageCrop.
     */
    private val coverImagePickerLauncher = visualMediaPickerLauncher(
        key = "pickCoverImage",
        contract = GetVisualMediaContract(1)
    ) { uris ->
        composeNewsViewModel.headerImageSelected(uris.first().toString())
    }

    /**
     * Injection runs before super.onCreate, so the injected factory, analytics and toggle
     * repository are ready for anything created during restore.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)

        super.onCreate(savedInstanceState)

        binding = ActivityComposeNewsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must come first: it fills networkEid, newsEid, recipientEid, isSingleRecipient and
        // isEditing, which the recipient button setup, initViewModel and the load calls below all
        // read.
        configureComposerWithMessageDetails(savedInstanceState)
        setupToolbar()
        setNetworkColors()

        binding.coverImageButton.setOnClickListener {
            composeNewsViewModel.openCoverImageSelectionUI()
        }
        // Tints the cover button drawable with the network's toolbar foreground color so it
        // matches the toolbar themed in setNetworkColors.
        binding.coverImageButton.drawable.setTint(NetworkColors.getInstance().getDefaultToolbarFgColor())

        // With a single fixed recipient the remove icon is cleared and no listeners are attached.
        // Otherwise the button removes the current recipient and the text view opens the picker.
        if (isSingleRecipient) {
            binding.recipientSelectionButton.setCompoundDrawables(null, null, null, null)
        } else {
            binding.recipientSelectionButton.setOnClickListener { composeNewsViewModel.onRemoveRecipientClicked() }
            binding.recipientSelectionTextView.setOnClickListener { composeNewsViewModel.onSelectRecipientClicked() }
        }

        // Turns off the pull gesture, so the layout never starts a refresh from the user.
        binding.swipeRefreshLayout.isEnabled = false

        binding.titleEditText.addTextChangedListener(object : SimpleTextWatcher {
            override fun afterTextChanged(s: Editable) {
                composeNewsViewModel.onTitleTextChanged(s.toString())
            }
        })
        binding.bodyEditText.addTextChangedListener(object : SimpleTextWatcher {
            override fun afterTextChanged(s: Editable) {
                composeNewsViewModel.onBodyTextChanged(s.toString())
            }
        })

        // Starts a coroutine that chooses which set of comment and reaction switches is shown. It
        // finishes after onCreate returns, so the switches get their listeners a little later.
        setupCommentReactionUI()

        binding.acknowledgeableSwitch.setOnCheckedChangeListener { _, isChecked ->
            composeNewsViewModel.isAcknowledgeableChanged(isChecked)
        }

        // In the HTML-body editing mode, tapping the description warns that formatting will be
        // lost. Accepting calls loseFormattingAcknowledged, and a later state with that flag
        // switches initComposer to plain body editing.
        binding.descriptionTextLayout.setOnClickListener {
            DialogUtils.showNewsFormattingLossAlert(this) { composeNewsViewModel.loseFormattingAcknowledged() }
        }

        // Registered before the view model exists, but the callback reads composeNewsViewModel
        // only when back is pressed, which happens after onCreate.
        setupBackPressed()
        // The renderers are built before initViewModel because onChanged renders into them as soon
        // as states arrive.
        initAttachmentsUi()
        initHeaderView()
        initViewModel()

        // Hand the current field contents to the view model.
        composeNewsViewModel.onTitleTextChanged(binding.titleEditText.text.toString())
        composeNewsViewModel.onBodyTextChanged(binding.bodyEditText.text.toString())

        if (savedInstanceState != null) {
            // Restores the pending camera destination file so an attachment photo taken while the
            // activity was recreated can still be uploaded.
            captureIntentHolder.restoreState(savedInstanceState)
        }

        // Loading runs after init so the view model already has newsEid and networkEid. A given
        // recipientEid is loaded with loadDefaultRecipient = true. Without one, the recipient is
        // initialised and the default recipient is loaded.
        composeNewsViewModel.loadNews(isEditing)
        recipientEid?.let {
            composeNewsViewModel.loadRecipient(it, loadDefaultRecipient = true)
        } ?: run {
            composeNewsViewModel.initRecipient()
            composeNewsViewModel.loadDefaultRecipient()
        }
    }

    /**
     * Reads only the first combined toggle value. If separateCommentsAndReaction is on, the two
     * separate switches are shown and wired. If it is off, the single comments switch is shown and
     * sets comments and reactions together. Until the coroutine runs, both layouts keep the
     * visibility from the layout file.
     */
    private fun setupCommentReactionUI() {
        lifecycleScope.launch {
            val isFeatureEnabled = featureToggleRepositoryCo.getCombinedTogglesFlow()
                .first().separateCommentsAndReaction
            if (isFeatureEnabled) {
                ViewUtils.setVisible(binding.allowCommentsAndOrReactionLayout, true)
                ViewUtils.setVisible(binding.allowCommentsAndReactionLayout, false)
                binding.allowCommentsSwitch.setOnCheckedChangeListener { _, isChecked ->
                    composeNewsViewModel.allowCommentChanged(isChecked)
                }
                binding.allowReactionSwitch.setOnCheckedChangeListener { _, isChecked ->
                    composeNewsViewModel.allowReactionChanged(isChecked)
                }
            } else {
                ViewUtils.setVisible(binding.allowCommentsAndReactionLayout, true)
                ViewUtils.setVisible(binding.allowCommentsAndOrReactionLayout, false)
                binding.commentsSwitch.setOnCheckedChangeListener { _, isChecked ->
                    composeNewsViewModel.allowCommentAndReactionChanged(isChecked)
                }
            }
        }
    }

    /**
     * Saved state wins over the intent, so after recreation the generated id for a new draft is
     * reused and not regenerated.
     */
    private fun configureComposerWithMessageDetails(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            networkEid = it.getString(NETWORK_EID, String.empty())
            newsEid = it.getString(NEWS_EID, String.empty())
            recipientEid = it.getString(RECIPIENT_EID)
            isSingleRecipient = it.getBoolean(IS_SINGLE_RECIPIENT, false)
            isEditing = it.getBoolean(IS_EDITING, false)
        } ?: run {
            networkEid = intent.getStringExtra(NETWORK_EID) ?: String.empty()
            // Editing mode depends only on whether the extra exists. newNewsIntent never adds
            // NEWS_EID, so new drafts always get isEditing false.
            isEditing = intent.hasExtra(NEWS_EID)
            // A new draft gets a local id such as "new_" followed by the current epoch
            // milliseconds. That id is used for uploads until the news is sent.
            newsEid = intent.getStringExtra(NEWS_EID) ?: "new_" + System.currentTimeMillis()
            recipientEid = intent.getStringExtra(RECIPIENT_EID)
            isSingleRecipient = intent.getBooleanExtra(IS_SINGLE_RECIPIENT, false)
        }

        // An empty network id can only come from a missing extra or missing saved value. The
        // screen closes in that case.
        if (networkEid.isEmpty() || newsEid.isEmpty()) {
            finish()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setNetworkColors() {
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)
        NetworkColorUtils.setDefaultProgressBarColor(binding.horizontalProgressBar)
    }

    private fun initHeaderView() {
        headerImageRenderer = HeaderImageRenderer(
            rootView = binding.root,
            imageView = binding.coverImageView,
            placeholderScaleType = ImageView.ScaleType.CENTER_CROP,
            errorScaleType = ImageView.ScaleType.CENTER_INSIDE,
            placeholder = R.drawable.news_inset_image_placeholder,
            errorImage = R.drawable.news_inset_image_placeholder
        )
    }

    /**
     * Observing before init means every state the view model sends after init reaches onChanged.
     */
    private fun initViewModel() {
        composeNewsViewModel =
            ViewModelProvider(this, viewModelFactory)[ComposeNewsViewModel::class.java]
        composeNewsViewModel.observeUiState(this, this)

        composeNewsViewModel.init(newsEid, networkEid)
    }

    /**
     * Shows the publish date row only while duplicateNewsEnabled is set. A listener is attached
     * only when shown, and hiding the row again leaves the old listener in place.
     */
    private fun setupUIForPublishDate(show: Boolean) {
        ViewUtils.setVisible(binding.publishDateViews, show)
        if (show) {
            binding.newsPublishDataButton.setOnClickListener {
                composeNewsViewModel.openDatePicker()
            }
        }
    }

    /**
     * Chooses one of three layouts. New news uses the plain body with attachment lists and video
     * hidden. Edited news with an empty HTML body, or whose formatting loss was accepted, uses the
     * plain body with video views. Any other edited news shows the read-only description and hides
     * the body, lists and video.
     */
    private fun initComposer(news: ComposeNewsModel) {
        if (!isEditing) {
            setupUIForCreateNews(binding)
        } else {
            if (news.htmlBody.isNullOrEmpty() || news.loseFormattingAcknowledged) {
                setupUIForEditingBody(binding)
            } else {
                setupUIForEditingHtmlBody(binding)
            }
        }
    }

    /**
     * Plain editing for existing news. Video views are made visible here, and renderVideo then
     * narrows that to whether a video actually exists.
     */
    private fun setupUIForEditingBody(binding: ActivityComposeNewsBinding) {
        ViewUtils.setVisible(binding.bodyEditText, true)
        ViewUtils.setVisible(binding.filesRecyclerView, true)
        ViewUtils.setVisible(binding.imagesRecyclerView, true)
        ViewUtils.setVisible(binding.spacer, true)
        ViewUtils.setVisible(binding.videoViews, true)
        ViewUtils.setVisible(binding.videoProgress, true)
        ViewUtils.setVisible(binding.descriptionViews, false)
    }

    /**
     * HTML mode keeps the body out of reach so it cannot be edited as plain text. Attachments and
     * video are hidden until formatting loss is accepted.
     */
    private fun setupUIForEditingHtmlBody(binding: ActivityComposeNewsBinding) {
        ViewUtils.setVisible(binding.descriptionViews, true)
        ViewUtils.setVisible(binding.bodyEditText, false)
        ViewUtils.setVisible(binding.filesRecyclerView, false)
        ViewUtils.setVisible(binding.imagesRecyclerView, false)
        ViewUtils.setVisible(binding.spacer, false)
        ViewUtils.setVisible(binding.videoViews, false)
        ViewUtils.setVisible(binding.videoProgress, false)
    }

    /**
     * For a new draft the video views start hidden. renderVideo shows them once the state holds a
     * video.
     */
    private fun setupUIForCreateNews(binding: ActivityComposeNewsBinding) {
        ViewUtils.setVisible(binding.bodyEditText, true)
        ViewUtils.setVisible(binding.filesRecyclerView, true)
        ViewUtils.setVisible(binding.imagesRecyclerView, true)
        ViewUtils.setVisible(binding.spacer, true)
        ViewUtils.setVisible(binding.descriptionViews, false)
        ViewUtils.setVisible(binding.videoViews, false)
        ViewUtils.setVisible(binding.videoProgress, false)
    }

    /**
     * Stores under the same keys the intent uses, so configureComposerWithMessageDetails reads
     * saved state and launch extras the same way. recipientEid is skipped when null, and restoring
     * then gives null again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        captureIntentHolder.saveState(outState)

        outState.putString(NETWORK_EID, networkEid)
        outState.putString(NEWS_EID, newsEid)
        recipientEid?.let { outState.putString(RECIPIENT_EID, it) }
        outState.putBoolean(IS_SINGLE_RECIPIENT, isSingleRecipient)
        outState.putBoolean(IS_EDITING, isEditing)
    }

    /**
     * Send is enabled only for CAN_SEND while no header image is uploading. For example, CAN_SEND
     * during a cover upload gives false. invalidateOptionsMenu makes onPrepareOptionsMenu apply
     * the flag, and the progress bar is visible only during SENDING.
     */
    private fun renderSendingState(status: ComposeNewsState.Status, isUploadHeaderImageInProgress: Boolean) {
        isSendingEnabled = status == ComposeNewsState.Status.CAN_SEND && !isUploadHeaderImageInProgress
        invalidateOptionsMenu()
        ViewUtils.setVisible(binding.horizontalProgressBar, status == ComposeNewsState.Status.SENDING)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.compose_news_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)

        sendMenuItem = menu.findItem(R.id.send)
        return true
    }

    /**
     * Runs after every invalidateOptionsMenu. A disabled Send icon is dimmed from alpha 0xFF
     * (opaque) to 0x82, and the attach item follows isAttachMenuVisible.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        super.onPrepareOptionsMenu(menu)
        sendMenuItem?.isEnabled = isSendingEnabled
        sendMenuItem?.icon?.alpha = if (isSendingEnabled) 0xFF else 0x82
        menu?.findItem(R.id.attach)?.isVisible = isAttachMenuVisible
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The keyboard is hidden for every item, including ones passed to super.
        hideSoftKeyboard(this)
        return when (item.itemId) {
            android.R.id.home -> {
                // Up goes through the back dispatcher, so it reaches the same view model
                // onBackPressed path as the system back button.
                onBackPressedDispatcher.onBackPressed()
                true
            }

            R.id.send -> {
                composeNewsViewModel.onSendClicked(isEditing)
                true
            }

            R.id.attach -> {
                composeNewsViewModel.attachMediaClicked()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Handles the request-code flows that do not use launchers. Each code matches one start call
     * in this class. Only the first branch reads nothing from the camera holder.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ASK_FOR_FILE_REQUEST_CODE -> {
                // A picked file has no mime type given (null) and is uploaded to the current
                // newsEid. A result without a data URI is ignored.
                if (resultCode == RESULT_OK && data != null) {
                    data.data?.let { dataUri ->
                        composeNewsViewModel.uploadFile(newsEid, dataUri.toString(), null, MessageModel.Type.NEWS)
                    } ?: return
                }
            }

            ASK_FOR_CAPTURE_IMAGE_REQUEST_CODE -> {
                // On cancel or failure the holder is cleared, so a stale destination file is not
                // uploaded later.
                if (resultCode != RESULT_OK) {
                    captureIntentHolder.clear()
                    return
                }
                val destinationFile = captureIntentHolder.destinationFile ?: return

                // The camera wrote into the holder's destination file, so its file URI is uploaded
                // as an "image". No data from the result intent is used.
                val imagePath = Uri.fromFile(destinationFile)
                composeNewsViewModel.uploadFile(newsEid, imagePath.toString(), "image", MessageModel.Type.NEWS)
            }

            CROP_IMAGE_FOR_COVER_REQUEST_CODE -> {
                if (resultCode == RESULT_OK && data != null) {
                    // The cropped URI is stored as the network's news header background under the
                    // fixed name "news_header_background".
                    data.data?.let { uri ->
                        composeNewsViewModel.headerImageCropped(networkEid, uri.toString(), "news_header_background")
                    }
                }
            }

            // Only the OK result is passed on. The captured path was already given to the view
            // model in startCaptureCoverImageActivity.
            CAPTURE_IMAGE_FOR_COVER_REQUEST_CODE -> {
                if (resultCode == RESULT_OK) {
                    composeNewsViewModel.headerImageCaptured()
                }
            }
        }
    }

    /**
     * Both branches show the granted-or-denied message first. They then check the current camera
     * permission again, without reading grantResults, before continuing with the action that
     * needed it.
     */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            ASK_CAMERA_PERMISSION_FOR_ATTACHMENT_REQUEST_CODE -> {
                PermissionUtil.showMessagePermissionGrantedOrDenied(this@ComposeNewsActivity)
                if (PermissionUtil.hasCameraPermission(this)) {
                    startActivityForResult(captureIntentHolder.createCaptureIntent(this), ASK_FOR_CAPTURE_IMAGE_REQUEST_CODE)
                }
            }

            ASK_CAMERA_PERMISSION_FOR_COVER_REQUEST_CODE -> {
                PermissionUtil.showMessagePermissionGrantedOrDenied(this@ComposeNewsActivity)
                if (PermissionUtil.hasCameraPermission(this)) {
                    startCaptureCoverImageActivity()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Always enabled, so the system never handles back here directly. The view model decides, and
     * answers through showDiscardMessage with either the discard dialog or finish().
     */
    private fun setupBackPressed() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    composeNewsViewModel.onBackPressed()
                }
            }
        )
    }

    /**
     * Each attachment option is started directly from the activity without going through the view
     * model first.
     */
    override fun onAttachmentOptionSelected(option: AttachmentOption) {
        when (option) {
            is AttachmentOption.ImageCamera -> tryCaptureImageAttachment()
            is AttachmentOption.ImageGallery -> selectImageAttachment()
            is AttachmentOption.Attachment -> addAttachment()
            is AttachmentOption.VideoGallery -> selectVideoAttachment()
        }
    }

    /**
     * Camera and gallery are sent to the view model first. The actual camera or picker starts in
     * onCoverImageResult when a state carries CAPTURE_HEADER_IMAGE or SELECT_HEADER_IMAGE. Delete
     * asks for confirmation before calling the view model.
     */
    override fun onNewsCoverOptionSelected(option: HeaderOptionsFragment.Listener.CoverOption) {
        when (option) {
            HeaderOptionsFragment.Listener.CoverOption.CAMERA -> composeNewsViewModel.captureImageAttachmentClicked()
            HeaderOptionsFragment.Listener.CoverOption.GALLERY -> composeNewsViewModel.selectImageAttachmentClicked()
            HeaderOptionsFragment.Listener.CoverOption.DELETE -> showDeleteCoverImageDialog()
            else -> Unit
        }
    }

    /**
     * Images and files get separate renderers over their own recycler views. Only images open on
     * tap, and removing an image also sends an image-removed event.
     */
    private fun initAttachmentsUi() {
        resizeImageLoadingRenderer = ResizeImageLoadingRenderer(binding.resizeImageLoadingView.shimmerSkeletonLayout)

        imagesAttachmentRenderer = ComposeAttachmentsRenderer(
            recyclerView = binding.imagesRecyclerView,
            type = ComposeAttachmentUiModel.AttachmentType.IMAGE,
            itemClickListener = { attachment ->
                composeNewsViewModel.imageClicked(newsEid, MessageModel.Type.NEWS, attachment)
            },
            deleteClickListener = { attachment ->
                composeNewsViewModel.deleteAttachment(attachment)
                composeNewsViewModel.sendImageRemovedEvent(attachment, MessageModel.Type.NEWS)
            }
        )
        filesAttachmentRenderer = ComposeAttachmentsRenderer(
            recyclerView = binding.filesRecyclerView,
            type = ComposeAttachmentUiModel.AttachmentType.FILE,
            deleteClickListener = { attachment ->
                composeNewsViewModel.deleteAttachment(attachment)
            }
        )
    }

    /**
     * Continue only closes the dialog and keeps the draft. Discard finishes without setting a
     * result.
     */
    private fun showDiscardMessageDialog() {
        AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).run {
            setTitle(getString(R.string.COMPOSE_MESSAGE_DISCARD_TITLE))
            setMessage(getString(R.string.COMPOSE_MESSAGE_DISCARD_CONFIRMATION))
            setPositiveButton(getString(R.string.COMPOSE_MESSAGE_CONTINUE_BUTTON), null)
            setNegativeButton(getString(R.string.DISCARD_BUTTON)) { _, _ -> finish() }
            create()
        }.show()
    }

    /**
     * Deletion happens only from the positive button. Cancel closes the dialog and leaves the
     * cover in place.
     */
    private fun showDeleteCoverImageDialog() {
        AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle_Destructive).run {
            setTitle(getString(R.string.NEWS_COMPOSE_OPTION_REMOVE_COVER))
            setMessage(getString(R.string.NEWS_COMPOSE_EMPTY_COVER_WARNING))

            setPositiveButton(
                getString(R.string.ACTION_DELETE)
            ) { _, _ -> composeNewsViewModel.deleteHeaderImageConfirmed() }
            setNegativeButton(getString(R.string.ACTION_CANCEL), null)

            create()
        }.show()
    }

    /**
     * Runs for every state. Fields tied to the news model are applied only when news is non-null,
     * and the rest is applied each time. Event fields are read with get(uiState), and only
     * non-null values act. sendingSucceed is handled last, so the screen finishes after everything
     * else in this state has been applied.
     */
    override fun onChanged(uiState: ComposeNewsState) {
        uiState.news?.let {
            updateUINewsDetails(it)
            setRecipient(uiState)
            setAcknowledgeableChange(uiState)
            // All three switch setters run whichever layout is visible. A switch whose checked
            // value changes here calls the listener attached in setupCommentReactionUI, so that
            // value is passed back to the view model.
            setIsCommentableAndReactableChange(uiState)
            setIsCommentableChange(uiState)
            setIsReactableChange(uiState)
        }

        setupUIForPublishDate(uiState.duplicateNewsEnabled)
        updateAcknowledgeableUI(uiState.acknowledgeableEnabled)

        showCoverImageMenu(uiState)
        onCoverImageResult(uiState)
        handleImageCrop(uiState)
        setCoverImage(uiState)

        showError(uiState)
        renderSendingState(uiState.status, uiState.isUploadHeaderImageInProgress)

        renderVideo(uiState)
        renderImages(uiState)
        renderAttachments(uiState)

        // A header background eid in the state is saved against the current newsEid.
        val headerEid = uiState.headerBackgroundEid.get(uiState)
        if (headerEid != null) {
            composeNewsViewModel.saveHeaderBackgroundEid(headerEid, newsEid)
        }
        uiState.openPublishDatePicket.get(uiState)?.let { openDatePicker(it.date) }

        uiState.openRecipientList.get(uiState)?.let {
            startRecipientSelectionActivity()
        }

        uiState.hideKeyboard.get(uiState)?.let {
            hideSoftKeyboard(this)
        }

        // true means there is unsaved content to confirm, and false closes the screen straight
        // away.
        uiState.showDiscardMessage.get(uiState)?.let { showDiscard ->
            if (showDiscard) {
                showDiscardMessageDialog()
            } else {
                finish()
            }
        }

        uiState.toggleAttachMenu.get(uiState)?.let { isVisible ->
            this.isAttachMenuVisible = isVisible
            invalidateOptionsMenu()
        }

        uiState.showAttachmentOptions.get(uiState)?.let { onShowAttachmentOptions(it) }
        uiState.showImageResizeConfirmation.get(uiState)?.let { confirmation ->
            showImageResizeConfirmation(
                confirmation.imageUris,
                confirmation.invalidImagesCount
            )
        }

        uiState.openImages.get(uiState)?.let {
            navigateToFullScreenImageActivity(it.imageUrls, it.imageNames, it.selectedItemPosition)
        }

        // Returns RESULT_OK with HAS_VIDEO_EXTRA, so the caller can tell whether the sent news
        // included a video.
        uiState.sendingSucceed.get(uiState)?.let {
            val intent = Intent().apply {
                putExtra(HAS_VIDEO_EXTRA, it.hasVideo)
            }
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun renderImages(uiState: ComposeNewsState) {
        imagesAttachmentRenderer.render(uiState.images)
        resizeImageLoadingRenderer.render(uiState.isResizingImage)
    }

    private fun renderAttachments(uiState: ComposeNewsState) {
        filesAttachmentRenderer.render(uiState.files)
    }

    /**
     * Only the first video is shown. It is visible when it exists and the body is not in locked
     * HTML mode. For example, a video with a non-empty HTML body stays hidden until
     * loseFormattingAcknowledged is true. The upload progress shows independently while
     * isUploadInProgress is true.
     */
    private fun renderVideo(uiState: ComposeNewsState) {
        val video = uiState.videos.firstOrNull()
        val isVideoVisible = video != null && (
            uiState.news?.htmlBody.isNullOrEmpty() ||
                uiState.news?.loseFormattingAcknowledged == true
            )
        ViewUtils.setVisible(binding.videoViews, isVideoVisible)
        ViewUtils.setVisible(binding.videoProgress, video?.isUploadInProgress == true)
        video?.let { uploadedVideo ->
            GlideApp.with(this)
                .load(uploadedVideo.previewUri)
                .centerCrop()
                .into(binding.videoPreviewImageView)

            // The listener is set again on each render, so remove always deletes the video from
            // the latest state.
            binding.videoRemoveButton.setOnClickListener {
                composeNewsViewModel.deleteAttachment(uploadedVideo)
            }
        }
    }

    private fun onShowAttachmentOptions(
        attachmentOptions: Set<AttachmentOption>
    ) {
        AttachmentsOptionsFragment
            .newInstance(attachmentOptions)
            .show(supportFragmentManager, AttachmentsOptionsFragment::class.java.simpleName)
    }

    /**
     * The combined switch is on only for OPEN. Any restriction turns it off.
     */
    private fun setIsCommentableAndReactableChange(uiState: ComposeNewsState) {
        binding.commentsSwitch.isChecked = uiState.news?.restrictionState == RestrictableModel.State.OPEN
    }

    /**
     * Comments count as allowed unless the state is NOT_COMMENTABLE or NO_INTERACTIONS. A null
     * news or restriction state therefore shows the switch on.
     */
    private fun setIsCommentableChange(uiState: ComposeNewsState) {
        binding.allowCommentsSwitch.isChecked =
            uiState.news?.restrictionState != RestrictableModel.State.NOT_COMMENTABLE &&
                uiState.news?.restrictionState != RestrictableModel.State.NO_INTERACTIONS
    }

    /**
     * Same rule for reactions: off only for NOT_REACTABLE or NO_INTERACTIONS.
     */
    private fun setIsReactableChange(uiState: ComposeNewsState) {
        binding.allowReactionSwitch.isChecked =
            uiState.news?.restrictionState != RestrictableModel.State.NOT_REACTABLE &&
                uiState.news?.restrictionState != RestrictableModel.State.NO_INTERACTIONS
    }

    private fun setAcknowledgeableChange(uiState: ComposeNewsState) {
        binding.acknowledgeableSwitch.isChecked =
            uiState.news?.isAcknowledgeable == true
    }

    /**
     * General errors go to ErrorHandler. A failed attachment upload shows only a short toast.
     */
    private fun showError(uiState: ComposeNewsState) {
        uiState.error.get(uiState)?.let { ErrorHandler.handleError(this, it) }
        uiState.uploadAttachmentFailed.get(uiState)?.let { _ ->
            Toast.makeText(this, R.string.ERROR_ATTACHING_FILE, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A freshly picked cover URI takes priority over the news model's stored headerImage. While
     * the header upload runs, the image is dimmed to alpha 100 of 255.
     */
    private fun setCoverImage(uiState: ComposeNewsState) {
        headerImageRenderer.render(uiState.coverImage?.uri ?: uiState.news?.headerImage)
        binding.coverImageView.imageAlpha =
            if (uiState.isUploadHeaderImageInProgress) {
                100
            } else {
                255
            }
    }

    /**
     * A croppable URI in the state opens the cropper, and its result returns under
     * CROP_IMAGE_FOR_COVER_REQUEST_CODE.
     */
    private fun handleImageCrop(uiState: ComposeNewsState) {
        uiState.cropAbleImage.get(uiState)?.uri?.let { startImageCropperActivity(it) }
    }

    /**
     * A missing publishAt falls back to now. When isToday holds, the label reads the NOW string.
     * Otherwise it shows date and hour-minute, using the device's 24-hour setting.
     */
    private fun setPublishDate(news: ComposeNewsModel) {
        val publishDateTime = news.publishAt?.toLocalDateTime() ?: LocalDateTime.now()
        binding.newsPublishDataButton.text = if (publishDateTime.isToday()) {
            getString(R.string.NOW)
        } else {
            publishDateTime.formatDateAndHourMinute(DateFormat.is24HourFormat(this))
        }
    }

    private fun showCoverImageMenu(uiState: ComposeNewsState) {
        uiState.showCoverImageMenu.get(uiState)?.let { coverImageState ->
            HeaderOptionsFragment.newInstance(coverImageState.isDeleteEnabled)
                .show(supportFragmentManager, HeaderOptionsFragment::class.java.simpleName)
        }
    }

    private fun updateAcknowledgeableUI(isEnabled: Boolean) {
        ViewUtils.setVisible(binding.acknowledgeableSwitch, isEnabled)
        ViewUtils.setVisible(binding.acknowledgeableDivider.root, isEnabled)
        ViewUtils.setVisible(binding.acknowledgeableTextView, isEnabled)
    }

    /**
     * Applied on every state with news, so the title and body setters only fill empty fields to
     * keep the user's typing.
     */
    private fun updateUINewsDetails(news: ComposeNewsModel) {
        initComposer(news)
        setupNewsTitle(news.title)
        setNewsBody(news.body)
        setPublishDate(news)
    }

    private fun setupNewsTitle(title: String? = null) {
        // Only an empty field is filled, so repeated states do not overwrite typed text. A field
        // the user has cleared is filled again from the model.
        if (binding.titleEditText.text.isEmpty()) {
            binding.titleEditText.setText(title)
        }
    }

    private fun setNewsBody(body: String?) {
        if (binding.bodyEditText.text.isEmpty()) {
            binding.bodyEditText.setText(body)
        }
    }

    /**
     * Only the first recipient is shown. With both names the button reads "parent - name" through
     * HYPHENATED_TERM. With only a name it shows the name. With no recipient after a user removal
     * it shows the "none selected" prompt, which stays clickable. With no recipient otherwise it
     * shows the no-recipients message, which cannot be clicked. A recipient without a name shows
     * an empty button.
     */
    private fun setRecipient(uiState: ComposeNewsState) {
        val recipient = uiState.news?.recipients?.firstOrNull()

        when {
            !recipient?.name.isNullOrEmpty() && !recipient?.parentName.isNullOrEmpty() -> {
                binding.recipientSelectionButton.text = getString(
                    R.string.HYPHENATED_TERM,
                    recipient?.parentName,
                    recipient?.name
                )
                ViewUtils.setVisible(binding.recipientSelectionButton, true)
                binding.recipientSelectionTextView.text = null
                // For a fixed single recipient the text view cannot be clicked, so the picker
                // cannot be opened.
                binding.recipientSelectionTextView.isClickable = !uiState.isSingleRecipient
            }

            !recipient?.name.isNullOrEmpty() -> {
                binding.recipientSelectionButton.text = recipient?.name
                ViewUtils.setVisible(binding.recipientSelectionButton, true)
                binding.recipientSelectionTextView.text = null
                binding.recipientSelectionTextView.isClickable = !uiState.isSingleRecipient
            }

            recipient == null && uiState.recipientRemovedByUser -> {
                binding.recipientSelectionButton.text = null
                ViewUtils.setVisible(binding.recipientSelectionButton, false)
                binding.recipientSelectionTextView.text = getString(R.string.COMPOSE_NO_RECIPIENT_SELECTED)
                binding.recipientSelectionTextView.isClickable = true
            }

            recipient == null -> {
                ViewUtils.setVisible(binding.recipientSelectionButton, false)
                binding.recipientSelectionTextView.setText(R.string.COMPOSE_MESSAGE_NO_RECIPIENTS_TO_POST)
                binding.recipientSelectionTextView.isClickable = false
            }

            else /* recipient != null */ -> {
                binding.recipientSelectionButton.text = null
                ViewUtils.setVisible(binding.recipientSelectionButton, true)
                binding.recipientSelectionTextView.text = null
                binding.recipientSelectionTextView.isClickable = !uiState.isSingleRecipient
            }
        }
    }

    /**
     * Completes the cover-option round trip started in onNewsCoverOptionSelected. Other event
     * values are ignored.
     */
    private fun onCoverImageResult(uiState: ComposeNewsState) {
        uiState.events.get(uiState)?.let {
            when (it) {
                Events.CAPTURE_HEADER_IMAGE -> tryStartCaptureCoverImageActivity()
                Events.SELECT_HEADER_IMAGE -> startSelectCoverImageActivity()
                else -> Unit
            }
        }
    }

    private fun startRecipientSelectionActivity() {
        val title = this.getString(R.string.COMPOSE_GROUP_PICKER_TITLE)
        val intent = GroupSelectionActivity.getIntent(
            this,
            GroupSelectionCollectionType.RecipientPickerForNews(title)
        )
        selectedRecipientLauncher.launch(intent)
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out)
    }

    /**
     * Starts the camera only if the permission is already held. Otherwise the permission request's
     * answer arrives in onRequestPermissionsResult, which starts the camera there.
     */
    @Suppress("DEPRECATION")
    private fun tryCaptureImageAttachment() {
        if (PermissionUtil.ensureCameraPermission(this, ASK_CAMERA_PERMISSION_FOR_ATTACHMENT_REQUEST_CODE)) {
            startActivityForResult(captureIntentHolder.createCaptureIntent(this), ASK_FOR_CAPTURE_IMAGE_REQUEST_CODE)
        }
    }

    private fun selectImageAttachment() {
        imagePickerLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    private fun selectVideoAttachment() {
        videoPickerLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
        )
    }

    /**
     * The chosen file is expected back in onActivityResult under ASK_FOR_FILE_REQUEST_CODE.
     */
    private fun addAttachment() {
        FileUtils.dispatchChooseFileIntentWithResult(this)
    }

    /**
     * As with attachments, a missing permission defers the capture to onRequestPermissionsResult
     * under the cover request code.
     */
    private fun tryStartCaptureCoverImageActivity() {
        if (PermissionUtil.ensureCameraPermission(this, ASK_CAMERA_PERMISSION_FOR_COVER_REQUEST_CODE)) {
            startCaptureCoverImageActivity()
        }
    }

    /**
     * The returned file path is handed to the view model before the result arrives, so
     * headerImageCaptured can work without intent data.
     */
    @Suppress("DEPRECATION")
    private fun startCaptureCoverImageActivity() {
        val capturedPhotoFilepath = ImageUtils.dispatchCaptureImageIntent(this, CAPTURE_IMAGE_FOR_COVER_REQUEST_CODE)
        composeNewsViewModel.headerImageCaptureStarted(capturedPhotoFilepath)
    }

    private fun startSelectCoverImageActivity() {
        coverImagePickerLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    /**
     * The chosen cover is opened in the cropper for news covers, and its result comes back to
     * onActivityResult.
     */
    @Suppress("DEPRECATION")
    private fun startImageCropperActivity(header: String) {
        startActivityForResult(
            ImageCropperActivity.getStartIntentForNewsCover(this, header),
            CROP_IMAGE_FOR_COVER_REQUEST_CODE
        )
    }

    /**
     * The picker opens on the current publish date. Its months are zero-based, so March
     * (monthValue 3) is passed as 2. minDate is set to now, which blocks choosing a past day.
     */
    private fun openDatePicker(date: ZonedDateTime) {
        val dateTime = date.toLocalDateTime()
        DatePickerDialog(
            this,
            R.style.DatePickerTheme,
            { _, year, month, day -> onPublishDateSelected(dateTime, year, month, day) },
            dateTime.year,
            dateTime.monthValue - 1,
            dateTime.dayOfMonth
        ).apply {
            datePicker.minDate = Calendar.getInstance().timeInMillis
        }.show()
    }

    /**
     * Keeps only the chosen calendar day and resets the time to midnight. For example, picking day
     * 14 with month index 5 gives month 6, day 14, 00:00:00.0.
     */
    private fun onPublishDateSelected(initialDateTime: LocalDateTime, year: Int, month: Int, day: Int) {
        val date = initialDateTime
            .withYear(year)
            .withMonth(month + 1) // (+1) because DatePickerDialog's months are 0-11
            .withDayOfMonth(day)
            .withHour(0)
            .withMinute(0)
            .withSecond(0)
            .withNano(0)

        composeNewsViewModel.publishDateSelected(date)
    }

    /**
     * Both buttons upload the same URIs and differ only in the resize flag and the analytics
     * event. Yes sends true and No sends false, unlike the picker's first call, which sends null.
     */
    private fun showImageResizeConfirmation(imageUris: List<String>, invalidImagesCount: Int) {
        DialogUtils.showResizeImageConfirmationDialog(
            this,
            supportFragmentManager,
            invalidImagesCount,
            imageUris.size,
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

    private fun sendImageResizingEvent(isResizeRequested: Boolean) {
        analyticsWrapper.sendImageResizingEvent(MessageModel.Type.NEWS, isShrinkEnable = isResizeRequested)
    }

    /**
     * resize is null on the first upload from the picker, and true or false after the user answers
     * the resize dialog.
     */
    private fun uploadImages(imageUris: List<String>, resize: Boolean? = null) {
        composeNewsViewModel.uploadImages(newsEid, imageUris, MessageModel.Type.NEWS, resize = resize)
    }

    /**
     * Opens the image viewer at the tapped position, with the URL and name lists the state
     * provided.
     */
    private fun navigateToFullScreenImageActivity(imageUrls: List<String>, imageNames: List<String>, position: Int) {
        startActivity(
            FullscreenImageActivity.getStartIntent(
                this,
                position,
                imageUrls,
                imageNames,
                MessageModel.Type.NEWS
            )
        )
    }

    /**
     * Each request code has a different value, so the when branches in onActivityResult and
     * onRequestPermissionsResult can tell the flows apart. The same string keys serve both as
     * intent extras and as saved-state keys.
     */
    companion object {
        private const val ASK_FOR_FILE_REQUEST_CODE = 401
        private const val ASK_CAMERA_PERMISSION_FOR_ATTACHMENT_REQUEST_CODE = 5110
        private const val ASK_CAMERA_PERMISSION_FOR_COVER_REQUEST_CODE = 5934
        private const val CROP_IMAGE_FOR_COVER_REQUEST_CODE = 171
        private const val CAPTURE_IMAGE_FOR_COVER_REQUEST_CODE = 5847
        private const val ASK_FOR_CAPTURE_IMAGE_REQUEST_CODE = 301

        private const val NETWORK_EID = "NETWORK_EID"
        private const val NEWS_EID = "NEWS_EID"
        /**
         * Public so the caller can read whether the sent news had a video from the RESULT_OK
         * intent.
         */
        const val HAS_VIDEO_EXTRA = "HAS_VIDEO_EXTRA"
        private const val RECIPIENT_EID = "RECIPIENT_EID"
        private const val IS_SINGLE_RECIPIENT = "IS_SINGLE_RECIPIENT"
        private const val IS_EDITING = "IS_EDITING"

        private fun baseIntent(context: Context): Intent {
            return Intent(context, ComposeNewsActivity::class.java)
        }

        /**
         * Puts in no NEWS_EID, which makes the activity create a new draft with a generated id.
         * recipientEid may be null, in which case the default recipient is loaded.
         */
        fun newNewsIntent(context: Context, networkEid: String, recipientEid: String?, isSingleRecipient: Boolean = false): Intent {
            return baseIntent(context).apply {
                putExtra(NETWORK_EID, networkEid)
                putExtra(IS_SINGLE_RECIPIENT, isSingleRecipient)
                putExtra(RECIPIENT_EID, recipientEid)
            }
        }

        /**
         * Adds NEWS_EID, which alone puts the activity into editing mode and loads that news.
         */
        fun editNewsIntent(
            context: Context,
            networkEid: String,
            newsEid: String,
            recipientEid: String?,
            isSingleRecipient: Boolean = false
        ): Intent {
            return baseIntent(context).apply {
                putExtra(NETWORK_EID, networkEid)
                putExtra(NEWS_EID, newsEid)
                putExtra(IS_SINGLE_RECIPIENT, isSingleRecipient)
                putExtra(RECIPIENT_EID, recipientEid)
            }
        }
    }
}
