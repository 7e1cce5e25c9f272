/*
 * Runs a screen for composing or editing an event. The activity reads the network, recipient,
 * event and mode extras from its launch intent, connects its views to a ComposeEventViewModel, and
 * redraws itself from every ComposeEventState the model emits. User input goes one way into the
 * view model: title, location and body when a field loses focus, the all-day toggle, date and time
 * picks, and cover-image choices. onChanged turns each new state into view updates and side
 * effects such as pickers, menus, the cropper and other screens. Results from those screens and
 * from permission requests come back through callbacks and launchers, which pass URIs or
 * identifiers to the view model again.
 */
package com.vallelix.feature.compose.event

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.controller.adapter.delegates.renderers.HeaderImageRenderer
import com.vallelix.controller.adapter.delegates.renderers.events.EventDateTimeRenderer
import com.vallelix.controller.adapter.delegates.renderers.events.EventDateTimeRenderer.EventDateTimeRendererModel
import com.vallelix.controller.adapter.delegates.renderers.events.EventDateTimeRenderer.EventDateTimeType
import com.vallelix.controller.adapter.delegates.renderers.events.EventDateTimeRenderer.EventDateTimeType.END_DATE
import com.vallelix.controller.adapter.delegates.renderers.events.EventDateTimeRenderer.EventDateTimeType.END_TIME
import com.vallelix.controller.adapter.delegates.renderers.events.EventDateTimeRenderer.EventDateTimeType.START_DATE
import com.vallelix.controller.adapter.delegates.renderers.events.EventDateTimeRenderer.EventDateTimeType.START_TIME
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.toDate
import com.vallelix.feature.compose.event.ComposeEventState.ComposerEventType
import com.vallelix.feature.compose.event.ComposeEventState.ComposerEventType.EDIT_EVENT
import com.vallelix.feature.compose.event.ComposeEventState.ComposerEventType.PRIVATE_EVENT
import com.vallelix.feature.compose.event.ComposeEventState.ComposerEventType.PUBLIC_EVENT
import com.vallelix.feature.compose.event.ComposeEventState.Status.CAN_CREATE
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.feature.groupselection.GroupSelectionCollectionType
import com.vallelix.feature.groupselection.groupSelectionLauncher
import com.vallelix.feature.header.Events
import com.vallelix.feature.options.HeaderOptionsFragment
import com.vallelix.ui.activities.ImageCropperActivity
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.util.FileUtils
import com.vallelix.util.ImageUtils
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.hideSoftKeyboard
import com.vallelix.util.unsafeLazy
import dagger.android.AndroidInjection
import java.time.LocalDateTime
import java.util.Calendar
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityComposeEventBinding
import nl.vallelix.vallelix.databinding.LayoutMessageComposerRecipientBinding

/**
 * The activity observes its own view model's state and also listens to the cover-image option
 * sheet, so both state changes and sheet choices arrive here.
 */
@Suppress("TooManyFunctions", "LargeClass")
class ComposeEventActivity : AppCompatActivity(), Observer<ComposeEventState>,
    HeaderOptionsFragment.Listener {

    /**
     * The request codes tag camera-permission, capture and gallery results so that
     * onActivityResult and onRequestPermissionsResult can route them; the extra keys are read back
     * in onCreate and in the lazy properties.
     */
    companion object {
        const val CAPTURE_IMAGE_FOR_COVER_REQUEST_CODE = 5847
        const val ASK_CAMERA_PERMISSION_FOR_COVER_REQUEST_CODE = 5934
        const val SELECT_IMAGE_FOR_COVER_REQUEST_CODE = 5123
        const val COMPOSING_EVENT_EID = "COMPOSING_EVENT_EID"
        private const val EVENT_TYPE = "EVENT_TYPE"

        /**
         * The intent carries no EVENT_TYPE, which onCreate maps to EDIT_EVENT, and it carries
         * MESSAGE_EID so viewModel.init receives the event id; with no IS_SINGLE_RECIPIENT extra,
         * recipient updates stay allowed.
         */
        @JvmStatic
        fun editEventIntent(context: Context, networkEid: String, messageEid: String): Intent =
            baseIntent(context).apply {
                putExtra("NETWORK_EID", networkEid)
                putExtra("MESSAGE_EID", messageEid)
            }

        /**
         * The event type is stored by enum name so that onCreate can restore it with valueOf;
         * MESSAGE_EID is not set, so eventEid stays null for a new event.
         */
        fun getStartIntent(
            context: Context,
            networkEid: String,
            recipientEid: String?,
            isSingleRecipient: Boolean = false,
            composerEventType: ComposerEventType
        ) = baseIntent(context).apply {
            putExtra("NETWORK_EID", networkEid)
            putExtra("IS_SINGLE_RECIPIENT", isSingleRecipient)
            putExtra("RECIPIENT_EID", recipientEid)
            putExtra(EVENT_TYPE, composerEventType.name)
        }

        private fun baseIntent(context: Context) =
            Intent(context, ComposeEventActivity::class.java)
    }

    /**
     * Both factories put NETWORK_EID in the intent; if the extra is missing, the cast to String
     * throws on first access.
     */
    private val networkEid: String by unsafeLazy { intent.getStringExtra("NETWORK_EID") as String }
    /**
     * This is true unless the caller asked for a single recipient; edit intents have no such
     * extra, so they default to allowing updates.
     */
    private val isRecipientUpdateAllowed: Boolean by lazy {
        !unsafeLazy { intent.getBooleanExtra("IS_SINGLE_RECIPIENT", false) }.value
    }

    /**
     * It is null for a new event; otherwise it is passed to viewModel.init together with the
     * network id.
     */
    private var eventEid: String? = null
    /**
     * This is the recipient preselected by the start intent; only the PUBLIC_EVENT branch of
     * handleRecipientLoad reads it.
     */
    private var recipientEid: String? = null
    /**
     * It is assigned in onCreateOptionsMenu, so it is null until the menu exists, and the safe
     * calls in setSendButtonEnabled do nothing before then.
     */
    private var sendMenuItem: MenuItem? = null
    /**
     * It is latched to true the first time an editing state fills the text fields, and it is never
     * reset.
     */
    private var areEditFieldsFilled = false

    private lateinit var binding: ActivityComposeEventBinding
    /**
     * This is resolved lazily because binding is only assigned in initViewBinding.
     */
    private val recipientLayoutBinding: LayoutMessageComposerRecipientBinding by lazy { binding.recipientLayout }
    private lateinit var headerImageRenderer: HeaderImageRenderer
    private lateinit var eventDateTimeRenderer: EventDateTimeRenderer

    private lateinit var viewModel: ComposeEventViewModel
    @Inject lateinit var viewModelProviderFactory: ViewModelProvider.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so viewModelProviderFactory is set before
        // initViewModel reads it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        recipientEid = intent.getStringExtra("RECIPIENT_EID")

        eventEid = intent.getStringExtra("MESSAGE_EID")

        // A missing type, as in editEventIntent, falls back to EDIT_EVENT; a name that matches no
        // constant makes valueOf throw.
        composerEventType =
            intent.getStringExtra(EVENT_TYPE)?.let { ComposerEventType.valueOf(it) } ?: ComposerEventType.EDIT_EVENT

        // Order matters here: views must be bound before the title and UI are set, the view model
        // must exist before listeners and recipient loading call it, and the type must be known
        // before both.
        initViewBinding()
        setToolbarTitle(composerEventType)
        initUI()
        initViewModel()
        initListeners()
        handleRecipientLoad(composerEventType)
    }

    private fun initViewBinding() {
        binding = ActivityComposeEventBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    private fun initUI() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)

        // The cover button icon takes the network's default toolbar foreground colour.
        binding.coverImageButton.drawable.setTint(NetworkColors.getInstance().defaultToolbarFgColor)
        initRecipientUI()
    }

    private fun setToolbarTitle(composerEventType: ComposerEventType) {
        binding.toolbar.title = when (composerEventType) {
            ComposerEventType.PRIVATE_EVENT -> getString(R.string.COMPOSE_EVENT_CREATE_PRIVATE_EVENT)
            ComposerEventType.PUBLIC_EVENT -> getString(R.string.COMPOSE_EVENT_CREATE_PUBLIC_EVENT)
            ComposerEventType.EDIT_EVENT -> getString(R.string.MESSAGE_EVENT_EDIT)
        }
    }

    private fun initViewModel() {
        // ViewModelProvider keeps one view model per activity scope, so on recreation the same
        // instance gets observe and init again.
        viewModel = ViewModelProvider(this, viewModelProviderFactory)[ComposeEventViewModel::class.java]
        viewModel.observeUiState(this, this)
        viewModel.init(networkEid, eventEid)
    }

    /**
     * Private events resolve the current user as recipient. Public events prefer the group from
     * the intent and fall back to a default only for a new event. Edits only call initRecipient.
     */
    private fun handleRecipientLoad(composerEventType: ComposerEventType) {
        when (composerEventType) {
            PRIVATE_EVENT -> viewModel.getUserRecipient()
            PUBLIC_EVENT -> {
                viewModel.initRecipient()
                if (recipientEid != null) {
                    viewModel.selectRecipient(recipientEid.orEmpty())
                } else if (viewModel.isComposingNewEvent) {
                    viewModel.loadDefaultRecipient()
                }
            }
            EDIT_EVENT -> viewModel.initRecipient()
        }
    }

    private fun initListeners() {
        binding.toolbar.setNavigationOnClickListener { finish() }

        // The view model answers through showCoverImageMenu in a later state, which opens the
        // option sheet.
        binding.coverImageButton.setOnClickListener { viewModel.openCoverImageSelectionUI() }

        binding.allDayEventSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setAllDay(isChecked)
        }

        // Every text change recomputes whether the event can be created, because an empty title
        // disables sending.
        binding.titleEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                updateCreateEventStatus()
            }
        })

        // Title, location and body reach the view model only when their field loses focus, not on
        // each keystroke; the title is sent as a non-null string, while location and body may be
        // passed as null.
        binding.titleEditText.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) viewModel.saveEventTitle((view as? EditText)?.text?.toString().orEmpty())
        }

        binding.locationEditText.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) viewModel.saveEventLocation((view as? EditText)?.text?.toString())
        }

        binding.bodyEditText.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) viewModel.saveEventBody((view as? EditText)?.text?.toString())
        }

        // The renderers are created after the view model, and onChanged and setCoverImage are
        // their only users.
        headerImageRenderer = HeaderImageRenderer(
            binding.root,
            binding.coverImageView,
            ImageView.ScaleType.CENTER_CROP,
            ImageView.ScaleType.CENTER_INSIDE,
            R.drawable.news_inset_image_placeholder,
            R.drawable.news_inset_image_placeholder
        )

        // All four date and time buttons share one click listener, which dispatches on the view
        // id.
        eventDateTimeRenderer = EventDateTimeRenderer(
            binding.btnEventStartDate,
            binding.btnEventStartTime,
            binding.btnEventEndDate,
            binding.btnEventEndTime,
            dateTimeClickListener
        )
    }

    private fun initRecipientUI() {
        ViewCompat.setBackgroundTintList(
            recipientLayoutBinding.recipientNameButton,
            ColorStateList.valueOf(NetworkColors.getInstance().toolbarBgColor)
        )
        // Tapping the recipient chip first clears focus, so a focused text field saves its value
        // through its focus listener, and then it removes the recipient.
        if (isRecipientUpdateAllowed) {
            recipientLayoutBinding.recipientNameButton.setOnClickListener {
                currentFocus?.clearFocus()
                viewModel.removeRecipient()
            }
        } else {
            // On single-recipient screens the chosen recipient cannot be removed by tapping.
            recipientLayoutBinding.recipientNameButton.setOnClickListener(null)
        }
    }

    /**
     * The dialog starts from the current start or end, defaulting to now or now plus one hour when
     * unset; the picked day is merged into that base, so its time of day is kept (a base at 14:30
     * stays 14:30 on the new day).
     */
    private fun openDatePicker(
        eventDateTimeType: EventDateTimeType,
        startDateTime: LocalDateTime?,
        endDateTime: LocalDateTime?
    ) {
        val baseStartDate = startDateTime ?: LocalDateTime.now()
        val baseEndDate = endDateTime ?: LocalDateTime.now().plusHours(1)

        val baseDate = if (eventDateTimeType == EventDateTimeType.START_DATE) baseStartDate else baseEndDate

        // DatePickerDialog months are zero-based while LocalDateTime months run 1 to 12, so March
        // arrives as 2 and is stored as 3, and the initial month is shifted down by one. withMonth
        // clamps the day to the new month's length before withDayOfMonth sets the picked day, so a
        // base on the 31st moved into a 30-day month does not fail.
        val datePickerDialog = DatePickerDialog(
            this,
            R.style.DatePickerTheme,
            { _, year, month, dayOfMonth ->
                val selectedDate = baseDate
                    .withYear(year)
                    .withMonth(month + 1)
                    .withDayOfMonth(dayOfMonth)
                viewModel.onDateTimeSelected(selectedDate, eventDateTimeType)
            },
            baseDate.year,
            baseDate.monthValue - 1,
            baseDate.dayOfMonth
        )

        datePickerDialog.datePicker.minDate = if (eventDateTimeType == EventDateTimeType.START_DATE) {
            // Start date can not be set earlier than now.
            Calendar.getInstance().timeInMillis
        } else {
            // End date can not be set earlier than the start date.
            baseStartDate.toDate().time
        }

        datePickerDialog.show()
    }

    /**
     * The time dialog uses the same defaults as openDatePicker, but only the hour and minute are
     * replaced: a base of 10:15:42 with 09:00 picked becomes 09:00:42 on the same date.
     */
    private fun openTimePicker(
        eventDateTimeType: EventDateTimeType,
        startDateTime: LocalDateTime?,
        endDateTime: LocalDateTime?
    ) {
        val baseStartDate = startDateTime ?: LocalDateTime.now()
        val baseEndDate = endDateTime ?: LocalDateTime.now().plusHours(1)

        val baseDate = if (eventDateTimeType == EventDateTimeType.START_TIME) baseStartDate else baseEndDate

        // The clock style follows the device's 24-hour setting.
        val timePickerDialog = TimePickerDialog(
            this,
            R.style.DatePickerTheme,
            { _, selectedHour, selectedMinute ->
                val selectedDateTime = baseDate.withHour(selectedHour).withMinute(selectedMinute)
                viewModel.onDateTimeSelected(selectedDateTime, eventDateTimeType)
            },
            baseDate.hour,
            baseDate.minute,
            DateFormat.is24HourFormat(this)
        )
        timePickerDialog.show()
    }

    /**
     * This runs for each emitted state, in a fixed order: first the one-off triggers (option
     * sheet, capture or gallery, cropping), then the cover image, recipient tap behaviour and
     * pickers, then the chip, dates, edit text, send button, status, errors and header background.
     * Triggers are read through get(state) and act only when that returns a value.
     */
    override fun onChanged(it: ComposeEventState) {
        showCoverImageMenu(it)
        onCoverImageResult(it)
        handleImageCrop(it)
        setCoverImage(it)
        updateRecipientSelectionState(it)
        handleDateTimePickerActions(it)
        // A recipient id carried by the state is fed back into selectRecipient.
        it.selectRecipient.get(it)?.let { selectedRecipientEid -> viewModel.selectRecipient(selectedRecipientEid) }

        // The chip's visibility is the recipient check that updateCreateEventStatus reads, so it
        // must be set before that call near the end of this method.
        recipientLayoutBinding.recipientNameButton.text = it.eventModel?.getRecipientName(this)
        ViewUtils.setVisible(
            recipientLayoutBinding.recipientNameButton,
            !it.eventModel?.getRecipientName(this).isNullOrEmpty()
        )

        // Start date and time render only when a start exists, while the end date and time are
        // always rendered, even when endDate is null.
        it.eventModel?.let { message ->
            message.startDate?.let { startDate ->
                eventDateTimeRenderer.render(
                    EventDateTimeRendererModel(START_DATE, startDate, message.isAllDay)
                )
                eventDateTimeRenderer.render(
                    EventDateTimeRendererModel(START_TIME, startDate, message.isAllDay)
                )
            }

            // Setting isChecked calls the switch listener only when the value changes, and the
            // listener then reports that value back through setAllDay.
            binding.allDayEventSwitch.isChecked = message.isAllDay
            eventDateTimeRenderer.render(
                EventDateTimeRendererModel(END_DATE, message.endDate, message.isAllDay)
            )
            eventDateTimeRenderer.render(
                EventDateTimeRendererModel(END_TIME, message.endDate, message.isAllDay)
            )

            // Text fields are filled from the model once, and only while editing, so later state
            // emissions do not overwrite what the user is typing.
            if (it.isEditing && !areEditFieldsFilled) {
                // The flag is set before setText because setText fires the title's TextWatcher,
                // which calls into the view model; a state emitted in response finds the flag
                // already set and does not refill the fields.
                areEditFieldsFilled = true
                binding.titleEditText.setText(message.title)
                binding.locationEditText.setText(message.location)
                binding.bodyEditText.setText(message.body)
            }
        }

        // Editing locks the recipient. This block runs after updateRecipientSelectionState, so it
        // removes any listener that method just set.
        if (it.isEditing) {
            // The body is hidden while editing.
            ViewUtils.setVisible(binding.bodyEditText, false)
            recipientLayoutBinding.recipientSelectorLayout.setOnClickListener(null)
            recipientLayoutBinding.recipientNameButton.setOnClickListener(null)
            recipientLayoutBinding.recipientNameButton.setCompoundDrawables(null, null, null, null)
        }

        val status = it.status
        // Send is enabled only when the status is CAN_CREATE and no header image upload is in
        // progress.
        setSendButtonEnabled(status == CAN_CREATE && !it.isUploadHeaderImageInProgress)

        status?.let { handleStatus(it) }

        // A reported error is passed to ErrorHandler, with this activity as context.
        it.error.get(it)?.let { throwable -> ErrorHandler.handleError(this, throwable) }

        // This is recomputed last so that it sees the chip visibility set above.
        updateCreateEventStatus()
        // A header background id carried by the state is saved back through the view model.
        it.headerBackgroundEid.get(it)?.let { headerBackgroundEid ->
            viewModel.saveHeaderBackgroundEid(headerBackgroundEid)
        }
    }

    /**
     * A disabled send icon is drawn at alpha 130 of 255, about half opaque.
     */
    private fun setSendButtonEnabled(isEnabled: Boolean) {
        sendMenuItem?.isEnabled = isEnabled
        val iconAlpha = if (isEnabled) 255 else 130
        sendMenuItem?.icon?.alpha = iconAlpha
    }

    /**
     * Only SENDING_SUCCEED acts: it returns RESULT_OK with an empty intent and closes the screen.
     */
    private fun handleStatus(status: ComposeEventState.Status) {
        when (status) {
            ComposeEventState.Status.SENDING_SUCCEED -> {
                setResult(RESULT_OK, Intent())
                finish()
            }
            else -> Unit
        }
    }

    /**
     * Date types open the date dialog and time types open the time dialog; both receive the
     * model's current start and end so they can set defaults and bounds.
     */
    private fun handleDateTimePickerActions(composeEventState: ComposeEventState) =
        composeEventState.dateTimePickerIntent.get(composeEventState)?.let { eventDateTimeType ->
            when (eventDateTimeType) {
                START_DATE, END_DATE ->
                    openDatePicker(
                        eventDateTimeType,
                        composeEventState.eventModel?.startDate,
                        composeEventState.eventModel?.endDate
                    )

                START_TIME, END_TIME ->
                    openTimePicker(
                        eventDateTimeType,
                        composeEventState.eventModel?.startDate,
                        composeEventState.eventModel?.endDate
                    )
            }
        }

    /**
     * Creating needs a non-empty title and a visible recipient chip. For example, the title
     * "Meeting" with the chip hidden gives CAN_NOT_CREATE.
     */
    private fun updateCreateEventStatus() {
        val status = if (binding.titleEditText.text.isEmpty() || !ViewUtils.getVisible(binding.recipientLayout.recipientNameButton)) {
            ComposeEventState.Status.CAN_NOT_CREATE
        } else {
            ComposeEventState.Status.CAN_CREATE
        }
        viewModel.updateCanCreateEventStatus(status)
    }

    /**
     * Private events always open user selection. Other types open group selection once recipient
     * groups are loaded and updates are allowed, and taps do nothing before loading. When groups
     * are loaded but updates are not allowed, the existing listener is left as it is.
     */
    private fun updateRecipientSelectionState(it: ComposeEventState) {
        if (composerEventType == PRIVATE_EVENT) {
            recipientLayoutBinding.recipientSelectorLayout.setOnClickListener { navigateToSelectUsersScreen() }
        } else if (it.isRecipientGroupsLoaded) {
            if (isRecipientUpdateAllowed) {
                recipientLayoutBinding.recipientSelectorLayout.setOnClickListener { openSelectRecipientScreen() }
            }
        } else {
            recipientLayoutBinding.recipientSelectorLayout.setOnClickListener(null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        selectUsersLauncher.unregister()
    }

    /**
     * It is assigned in onCreate before any method reads it.
     */
    private lateinit var composerEventType: ComposerEventType

    /**
     * It expects the picker to return the Group variant and forwards that group's id to
     * selectRecipient.
     */
    private val selectedRecipientLauncher by groupSelectionLauncher {
        viewModel.selectRecipient((it as GroupSelectionActivity.SelectedRecipientExtra.Group).groupEid)
    }

    /**
     * All four buttons go through viewModel.openDatePicker, the time buttons included; the view
     * model answers with dateTimePickerIntent, which handleDateTimePickerActions turns into the
     * matching dialog.
     */
    private val dateTimeClickListener = View.OnClickListener {
        when (it?.id) {
            R.id.btnEventStartDate -> viewModel.openDatePicker(START_DATE)
            R.id.btnEventEndDate -> viewModel.openDatePicker(END_DATE)
            R.id.btnEventStartTime -> viewModel.openDatePicker(START_TIME)
            R.id.btnEventEndTime -> viewModel.openDatePicker(END_TIME)
        }
    }

    private fun openSelectRecipientScreen() {
        val intent = GroupSelectionActivity.getIntent(
            this,
            GroupSelectionCollectionType.RecipientPickerForEvents(getString(R.string.COMPOSE_GROUP_PICKER_TITLE))
        )
        // The launch is followed by a slide transition between the two screens.
        selectedRecipientLauncher.launch(intent)
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out)
    }

    /**
     * Because it is registered as a property initializer, it exists before the activity starts, as
     * registerForActivityResult requires. Any result other than RESULT_OK is ignored.
     */
    private val selectUsersLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) {
            return@registerForActivityResult
        }
        handleUserSelectionResult(result)
    }

    /**
     * The toolbar title is reused as the picker title, and several users may be selected.
     */
    private fun navigateToSelectUsersScreen() {
        selectUsersLauncher.launch(
            SelectUsersActivity.newIntent(
                this,
                networkEid,
                title = binding.toolbar.title?.toString(),
                selectMultiple = true
            )
        )
    }

    /**
     * When the result carries the selected id list, it is passed to getUserRecipient; without it,
     * nothing happens.
     */
    private fun handleUserSelectionResult(result: ActivityResult) =
        result.data?.getStringArrayListExtra("SELECTED_USERS_EIDS")?.let(viewModel::getUserRecipient)

    /**
     * A locally chosen cover URI takes precedence over the event's stored header URL, and if both
     * are absent the renderer gets null. The image dims to alpha 100 of 255 while an upload is in
     * progress.
     */
    private fun setCoverImage(state: ComposeEventState) {
        var imageUrl: String? = null
        state.coverImage?.let { imageUrl = it.uri }
        if (imageUrl == null) {
            imageUrl = state.eventModel?.headerBackgroundUrl
        }
        headerImageRenderer.render(imageUrl)
        binding.coverImageView.imageAlpha = if (state.isUploadHeaderImageInProgress) 100 else 255
    }

    /**
     * When the state offers a croppable image with a URI, the cropper starts; its result returns
     * under request code 171 in onActivityResult.
     */
    private fun handleImageCrop(it: ComposeEventState) {
        val coverImage = it.cropAbleImage.get(it)
        coverImage?.let { image ->
            image.uri?.let { uri -> startImageCropperActivity(uri) }
        }
    }

    private fun startImageCropperActivity(source: String) {
        val cropIntent = ImageCropperActivity.getStartIntentForNewsCover(this, source)
        startActivityForResult(cropIntent, 171)
    }

    /**
     * The sheet offers deletion only when the request enables it.
     */
    private fun showCoverImageMenu(it: ComposeEventState) {
        it.showCoverImageMenu.get(it)?.let { coverImageRequest ->
            HeaderOptionsFragment.newInstance(coverImageRequest.isDeleteEnabled)
                .show(supportFragmentManager, HeaderOptionsFragment::class.java.simpleName)
        }
    }

    /**
     * Capture and select events start the matching flow; all other events are ignored here.
     */
    private fun onCoverImageResult(it: ComposeEventState) {
        it.events.get(it)?.let { events ->
            when (events) {
                Events.CAPTURE_HEADER_IMAGE -> tryStartCaptureCoverImageActivity()
                Events.SELECT_HEADER_IMAGE -> startSelectCoverImageActivity()
                else -> Unit
            }
        }
    }

    /**
     * Camera and gallery choices go to the view model, which replies through events handled in
     * onCoverImageResult; delete confirms the removal and clears the saved header background id.
     */
    override fun onNewsCoverOptionSelected(option: HeaderOptionsFragment.Listener.CoverOption) =
        when (option) {
            HeaderOptionsFragment.Listener.CoverOption.CAMERA -> viewModel.captureImageAttachmentClicked()
            HeaderOptionsFragment.Listener.CoverOption.GALLERY -> viewModel.selectImageAttachmentClicked()
            HeaderOptionsFragment.Listener.CoverOption.DELETE -> {
                viewModel.deleteHeaderImageConfirmed()
                viewModel.saveHeaderBackgroundEid(null)
            }
        }

    /**
     * When ensureCameraPermission returns false, capture is left to onRequestPermissionsResult,
     * which handles this same request code.
     */
    private fun tryStartCaptureCoverImageActivity() {
        if (PermissionUtil.ensureCameraPermission(this, ASK_CAMERA_PERMISSION_FOR_COVER_REQUEST_CODE)) {
            startCaptureCoverImageActivity()
        }
    }

    /**
     * For the camera request, a granted-or-denied message is shown, and capture starts only if the
     * permission is now held, which is checked directly rather than from grantResults; other codes
     * go to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == ASK_CAMERA_PERMISSION_FOR_COVER_REQUEST_CODE) {
            PermissionUtil.showMessagePermissionGrantedOrDenied(this)
            if (PermissionUtil.hasCameraPermission(this)) {
                startCaptureCoverImageActivity()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Cropped images go to headerImageCropped with the network id and a fixed label. Gallery picks
     * go to headerImageSelected. Captures report only success.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            171 -> if (resultCode == RESULT_OK && data != null) {
                data.data?.toString()?.let { viewModel.headerImageCropped(networkEid, it, "event_header_background") }
            }

            SELECT_IMAGE_FOR_COVER_REQUEST_CODE -> if (resultCode == RESULT_OK && data != null) {
                data.data?.toString()?.let {
                    viewModel.headerImageSelected(it)
                }
            }

            // No data is read for a capture, because the view model received the file URI from
            // headerImageCaptureStarted.
            CAPTURE_IMAGE_FOR_COVER_REQUEST_CODE -> if (resultCode == RESULT_OK) {
                viewModel.headerImageCaptured()
            }
        }
    }

    /**
     * The URI is handed over before the capture result returns, so headerImageCaptured can refer
     * to it.
     */
    private fun startCaptureCoverImageActivity() {
        val fileUri = ImageUtils.dispatchCaptureImageIntent(this, CAPTURE_IMAGE_FOR_COVER_REQUEST_CODE)
        viewModel.headerImageCaptureStarted(fileUri)
    }

    private fun startSelectCoverImageActivity() {
        FileUtils.dispatchChooseImageIntentWithResult(this, SELECT_IMAGE_FOR_COVER_REQUEST_CODE)
    }

    /**
     * The send item exists only from this point, so the status is recomputed here to set its
     * enabled state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.create_event_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        sendMenuItem = menu.findItem(R.id.send)
        updateCreateEventStatus()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The keyboard is hidden for any menu item, before finishing or sending.
        hideSoftKeyboard()
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.send -> {
                // Send only notifies the view model; success comes back as SENDING_SUCCEED and is
                // handled in handleStatus.
                viewModel.onSendClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
