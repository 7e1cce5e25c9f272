/*
 * Shows one event message in full and lets the user answer it, react, comment, translate it and
 * act on it through an options sheet. onCreate reads the network and event ids from the intent,
 * builds the renderers and click listeners, then gets EventDetailViewModel, starts observing it
 * and asks it to load the event. Each EventState that arrives goes through onChanged, which stores
 * the current event, renders it and handles toasts, navigation, snackbars and errors. Taps, the
 * options fragment and the reminder dialog call back into the view model, which answers with a new
 * state. The isTranslatingMessage flag is read by each load call and the options menu, and is kept
 * in saved instance state.
 */
package com.vallelix.feature.event.detail

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.color.MaterialColors
import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.EventAudienceAvatarAdapterDelegate
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.HeaderImageRenderer
import com.vallelix.controller.adapter.delegates.renderers.HtmlBodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.RecipientRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.controller.adapter.delegates.renderers.SeeTranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.TranslationRenderer
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.getSrcUrl
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.sendAnalyticsForCheckReactorsEvent
import com.vallelix.extensions.sendAnalyticsForReaction
import com.vallelix.extensions.sendAnalyticsForSeeReactions
import com.vallelix.extensions.sendEventWithContentType
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.feature.compose.event.ComposeEventActivity
import com.vallelix.feature.event.audience.EventAudienceActivity
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.filepreview.FilePreviewActivity
import com.vallelix.feature.options.message.MessageOptionsFragment
import com.vallelix.feature.reactions.ReactionsActivity
import com.vallelix.feature.settings.eventreminders.defaulteventreminder.DefaultEventReminderSettingsActivity
import com.vallelix.feature.settings.eventreminders.eventreminder.EventReminderSettingsDialogFragment
import com.vallelix.module.data.model.domain.HasEventModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.ui.activities.VideoActivity
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.models.EventDate
import com.vallelix.ui.models.EventTileUiModel
import com.vallelix.ui.models.Reactable
import com.vallelix.ui.models.Reminder
import com.vallelix.ui.navigation.CloseScreen
import com.vallelix.ui.navigation.NavigateToFilePreview
import com.vallelix.ui.navigation.NavigateToImagesScreen
import com.vallelix.ui.navigation.NavigateToRecipients
import com.vallelix.ui.navigation.NavigateToUserFailed
import com.vallelix.ui.navigation.toIntent
import com.vallelix.ui.view.customView.TintedImageView
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.FeatureToggle
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.helper.AppBarExpandedChangedListener
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed

import dagger.android.AndroidInjection

import io.noties.markwon.Markwon

import javax.inject.Inject

import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityEventDetailBinding

import org.wordpress.aztec.AztecAttributes
import org.wordpress.aztec.AztecText

/**
 * The activity is its own observer of EventState, its own MessageOptionsFragment listener and its
 * own reminder dialog listener, so all three kinds of callback land in this class.
 */
class EventDetailActivity : AppCompatActivity(),
    MessageOptionsFragment.ActionsListener,
    Observer<EventState>,
    EventReminderSettingsDialogFragment.Listener {

    @Inject
    lateinit var markwon: Markwon

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var analytics: AnalyticsWrapper

    @Inject
    lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo

    @Inject
    lateinit var stringProvider: StringProvider

    /**
     * Read once in onCreate from the feature toggles and handed to both translation renderers. A
     * toggle change while the screen is open is not picked up until the activity is created again.
     */
    private var translationVisibilityEnabled = false

    private lateinit var binding: ActivityEventDetailBinding

    /**
     * Every binding getter reads through binding, so none of them may be used before onCreate has
     * inflated it.
     */
    private val contentBinding
        get() = binding.contentInclude

    private val rsvpBinding
        get() = binding.contentInclude.rsvpInclude

    private val countersBinding
        get() = binding.contentInclude.countersInclude

    private val footerBinding
        get() = binding.contentInclude.messageFooterView

    private val lockedBinding
        get() = binding.contentInclude.lockedInclude

    private val translationBinding
        get() = binding.contentInclude.translationInclude

    private val seeTranslationLayout
        get() = contentBinding.seeTranslationLayout.root

    private val seeOriginalLayout
        get() = contentBinding.translationInclude.seeOriginalLayout.root

    private val commentButton
        get() = footerBinding.containerCommentButton

    private val btnReaction
        get() = footerBinding.btnReaction

    private val txtCommentCount
        get() = footerBinding.txtCommentCount

    private val txtReactionsCount
        get() = countersBinding.txtReactionsCount

    private val viewReactionsClick
        get() = countersBinding.containerReactions

    /**
     * Both ids are set in onCreate from required extras. Each later call to the view model uses
     * them.
     */
    private lateinit var networkEid: String
    private lateinit var eventEid: String
    /**
     * Holds the last event received in onChanged and is null until the first state arrives. Click
     * handlers read it when tapped, so taps made before loading are ignored.
     */
    private var event: EventTileUiModel? = null
    private lateinit var viewModel: EventDetailViewModel
    /**
     * Stays true only while a translation is shown or requested. It is passed to every loadEvent
     * call and saved in onSaveInstanceState.
     */
    private var isForcingComposeComment = false
    private var isTranslatingMessage = false
    /**
     * Remembers whether the options item should show, because a state can arrive before
     * onCreateOptionsMenu has created the item.
     */
    private var isOptionsMenuVisible = false

    private lateinit var headerImageRenderer: HeaderImageRenderer
    private lateinit var recipientRenderer: RecipientRenderer
    private lateinit var interactionRenderer: InteractionRenderer
    private lateinit var restrictionRenderer: RestrictionRenderer
    private lateinit var bodyRenderer: BodyRenderer
    private lateinit var htmlBodyRenderer: HtmlBodyRenderer
    private lateinit var seeTranslationRenderer: SeeTranslationRenderer
    private lateinit var translationRenderer: TranslationRenderer

    private var optionsMenuItem: MenuItem? = null
    private var menu: Menu? = null

    /**
     * Computed on first use, which is the loadEvent call in setupEventDetail, after
     * setContentView, so the attendee layout and its LinearLayout params already exist. The same
     * count is reused for every later load.
     */
    private val numberOfAvatars: Int by lazy {
        val layoutParams = contentBinding.eventAttendeesLinearLayout.layoutParams as LinearLayout.LayoutParams
        AvatarCalculatorDelegate(this, layoutParams).calculateAvatarCount()
    }

    /**
     * Built when the activity is constructed, before onCreate. The avatar click reads event only
     * at tap time, so nothing happens until an event has been loaded.
     */
    private val audienceAdapter = DelegatableAdapter().apply {
        addDelegate(
            EventAudienceAvatarAdapterDelegate {
                event?.let {
                    navigateToAudienceScreen(it)
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come first: featureToggleRepositoryCo is read a few lines below, and the
        // other injected fields are used by initRenderers.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityEventDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        translationVisibilityEnabled = featureToggleRepositoryCo.combinedTogglesBlocking.isTranslationVisibilityEnabled

        initToolbar()

        // Both id extras are required, and the !! throws if one is missing. getIntent always sets
        // them.
        networkEid = intent.getStringExtra("NETWORK_EID")!!
        eventEid = intent.getStringExtra("MESSAGE_EID")!!
        isForcingComposeComment = intent.getBooleanExtra("COMPOSE_COMMENT", false)
        // A saved flag from an earlier instance takes precedence over the intent extra. This keeps
        // a translation the user turned on or off while the screen was open.
        isTranslatingMessage = savedInstanceState?.getBoolean(TRANSLATE_MESSAGE)
            ?: intent.getBooleanExtra(TRANSLATE_MESSAGE, false)

        // This must run after the ids and the translation flag are set, because it uses them to
        // start the first load.
        setupEventDetail()

        // After recreation the fragment manager has already restored the list fragment, so it is
        // looked up first. A new one is made only when none is found. The refresh listener keeps
        // whichever instance this returns.
        val commentFragment =
            supportFragmentManager.findFragmentById(R.id.commentsListContainer) as CommentsListFragment? ?: run {
                CommentsListFragment.newInstance(networkEid, eventEid)
            }

        // A pull to refresh reloads the event with the current translation flag and also refreshes
        // the comment list.
        binding.eventDetailSwipeRefreshLayout.setOnRefreshListener {
            viewModel.loadEvent(networkEid, eventEid, numberOfAvatars, isTranslatingMessage)
            commentFragment.onRefresh()
        }

        // Fragments are added only on first creation. On recreation the restored ones are reused,
        // so adding them again would create duplicates.
        if (savedInstanceState == null) {
            val fragment = ComposeCommentFragment.newInstance(
                ComposeCommentFragment.Arguments.NewComment(
                    networkEid,
                    eventEid,
                    isForcingComposeComment,
                    true
                )
            )

            // commitNow adds both fragments at once. focusInputOnComposeComment later finds the
            // compose fragment in composeCommentContainer and casts it.
            supportFragmentManager.beginTransaction()
                .add(R.id.commentsListContainer, commentFragment)
                .add(R.id.composeCommentContainer, fragment)
                .commitNow()
        }
    }

    /**
     * The order matters. Renderers and listeners exist before the view model is observed, because
     * onChanged calls renderEvent on the lateinit renderers. Observing starts before loadEvent, so
     * the first result is received.
     */
    private fun setupEventDetail() {
        initRenderers()
        initClickListeners()

        contentBinding.avatarListRecylerView.apply {
            adapter = audienceAdapter
            layoutManager = LinearLayoutManager(this@EventDetailActivity, RecyclerView.HORIZONTAL, false)
        }

        // This activity is passed as both arguments of observeUiState and implements
        // Observer<EventState>, so each state reaches onChanged.
        viewModel = ViewModelProvider(this, viewModelFactory).get(EventDetailViewModel::class.java)
            .apply { observeUiState(this@EventDetailActivity, this@EventDetailActivity) }

        // When a translation is requested from the intent or saved state, the translate request is
        // sent before the load, which carries the flag as true.
        if (isTranslatingMessage) {
            viewModel.translate(networkEid, eventEid)
        }

        viewModel.loadEvent(networkEid, eventEid, numberOfAvatars, isTranslatingMessage)
    }

    private fun initRenderers() {
        // MaterialColors.getColor falls back to Color.WHITE when the theme does not resolve
        // colorNeutralWhite.
        footerBinding.messageFooterLinearLayout.setBackgroundColor(
            MaterialColors.getColor(this, R.attr.colorNeutralWhite, Color.WHITE)
        )

        headerImageRenderer = HeaderImageRenderer(binding.root, binding.headerImageView)
        recipientRenderer = RecipientRenderer(binding.recipientLabelTextView)
        interactionRenderer = InteractionRenderer(
            footerBinding.messageFooterLinearLayout,
            btnReaction,
            txtReactionsCount,
            txtCommentCount,
            countersBinding.imgEventAttendees,
            countersBinding.txtExtraInfo,
            countersBinding.countersLinearLayout,
            viewReactionsClick
        )

        restrictionRenderer = RestrictionRenderer(
            footerBinding.messageFooterLinearLayout,
            lockedBinding.messageFooterLockedLayout,
            lockedBinding.messageFooterLockedText,
            stringProvider
        )

        // bodyRenderer and htmlBodyRenderer share the same body and read-more views. renderEvent
        // uses only one of them for each state, chosen by whether the body is HTML.
        bodyRenderer = BodyRenderer(
            contentBinding.messageBodyView.messageBodyText,
            contentBinding.messageReadMoreText,
            onUrlClick = { url -> viewModel.handleUrlClick(url) },
            markwon = markwon
        )

        htmlBodyRenderer = HtmlBodyRenderer(
            contentBinding.messageBodyView.messageBodyText,
            contentBinding.messageReadMoreText
        )

        // A tap on the see-translation view goes through translate(), which sets the flag and
        // reloads, and then sends an analytics event.
        seeTranslationRenderer = SeeTranslationRenderer(
            seeTranslationsView = seeTranslationLayout,
            seeTranslationClickListener = { message ->
                translate(message.eid)
                analytics.sendEventWithContentType("Translate content", "Event")
            },
            translationVisibilityEnabled = translationVisibilityEnabled
        )

        // Going back to the original clears the flag. Later loads and saved state then no longer
        // ask for a translation.
        translationRenderer = TranslationRenderer(
            translationLayout = translationBinding.translationLayout,
            messageBodyText = contentBinding.messageBodyView.messageBodyText,
            translationBodyHtmlTextView = translationBinding.bodyInclude.translationBodyHtmlTextView,
            translationTitleTextView = translationBinding.bodyInclude.translationTitleTextView,
            seeTranslationsView = seeTranslationLayout,
            seeOriginalView = seeOriginalLayout,
            seeOriginalClickListener = { message ->
                viewModel.removeTranslation(message.eid)
                isTranslatingMessage = false
                analytics.sendEventWithContentType("Show original content", "Event")
            },
            translationVisibilityEnabled = translationVisibilityEnabled
        )
    }

    private fun initClickListeners() {
        viewReactionsClick.setOnClickListener {
            event?.let {
                navigateToLikersScreen(it)
                analytics.sendAnalyticsForCheckReactorsEvent()
            }
        }

        // The reaction is sent to the view model first. Analytics is sent only when an event is
        // loaded; otherwise changeReaction also does nothing.
        btnReaction.setReactionsClickListener { reactionType, isSelected ->
            changeReaction(reactionType, isSelected)

            event?.let {
                analytics.sendAnalyticsForReaction(it, isSelected, reactionType, "Event")
            }
        }

        btnReaction.setReactionsPopupListener {
            analytics.sendAnalyticsForSeeReactions("Event")
        }

        commentButton.setOnClickListener { focusInputOnComposeComment() }
        binding.recipientLabelTextView.setOnClickListener {
            viewModel.openRecipients(networkEid, eventEid)
        }
        // Each RSVP button sends its answer together with the currently loaded event. Before
        // loading, event is null and the tap is ignored.
        rsvpBinding.apply {
            rsvpDeclineLinearLayout.setOnClickListener {
                event?.let { viewModel.changeEventStatus(networkEid, it, HasEventModel.EventResponse.DECLINE) }
            }

            rsvpAttendingLinearLayout.setOnClickListener {
                event?.let { viewModel.changeEventStatus(networkEid, it, HasEventModel.EventResponse.ATTEND) }
            }

            rsvpMaybeLinearLayout.setOnClickListener {
                event?.let { viewModel.changeEventStatus(networkEid, it, HasEventModel.EventResponse.MAYBE) }
            }
            // The reminder dialog opens only when the reminder feature is Enabled and its value
            // allows setting a reminder. In every other case the tap does nothing.
            rsvpReminderLinearLayout.setOnClickListener {
                val reminder = event?.reminder

                if (reminder is FeatureToggle.Enabled && reminder.value.canSetReminder) {
                    openEventSettingsDialogFragment(networkEid, eventEid)
                }
            }
        }
        contentBinding.eventAttendeesLinearLayout.setOnClickListener {
            event?.let {
                navigateToAudienceScreen(it)
            }
        }

        // Link, image and video taps inside the rich body are handled here. Links and images go to
        // the view model; videos start a player directly.
        contentBinding.messageBodyView.messageBodyText.apply {
            isLinkTapEnabled = true
            setLinkTappedListener(this@EventDetailActivity) { url ->
                viewModel.onLinkClicked(networkEid, url)
            }
            setOnImageTappedListener(
                object : AztecText.OnImageTappedListener {
                    override fun onImageTapped(attrs: AztecAttributes, naturalWidth: Int, naturalHeight: Int) {
                        // If the tapped image has no source URL, the tap is ignored.
                        attrs.getSrcUrl()?.let {
                            viewModel.onImageClicked(networkEid, eventEid, it)
                        }
                    }
                }
            )

            setOnVideoTappedListener(object : AztecText.OnVideoTappedListener {
                override fun onVideoTapped(attrs: AztecAttributes) {
                    attrs.getSrcUrl()?.let { url ->
                        // last non-empty path segment of the video url
                        val posterUri = url.split("/").last { it.isNotEmpty() }

                        // Example of the poster value: a URL ending in "a/b/c/" splits into "a",
                        // "b", "c" and an empty string, so the poster value is "c".
                        VideoActivity.getStartIntentForProgressive(this@EventDetailActivity, url, posterUri)
                            .let { this@EventDetailActivity.startActivityOrInform(it) }
                    }
                }
            })

            setLinkTextColor(NetworkColors.getInstance().networkLinkColor)
        }
    }

    /**
     * Uses the eid of the loaded event, not the eventEid extra, and does nothing before the first
     * state.
     */
    private fun changeReaction(reactionType: ReactableModel.ReactionType, isSelected: Boolean) {
        event?.let {
            viewModel.changeReaction(networkEid, it.eid, isSelected, reactionType)
        }
    }

    /**
     * The activity registers itself as the listener, so onEventReminderSetSuccess receives the
     * dialog's result.
     */
    private fun openEventSettingsDialogFragment(networkEid: String, eventEid: String) {
        EventReminderSettingsDialogFragment
            .newInstance(networkEid, eventEid)
            .apply { setListener(this@EventDetailActivity) }
            .show(supportFragmentManager, EventReminderSettingsDialogFragment.TAG)
    }

    private fun initToolbar() {
        // set a Toolbar to replace the ActionBar
        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateCollapsingToolbarAndStatusBarColors(this, binding.eventDetailCollapsingToolbarLayout)

        // The collapse or expand state of the app bar decides the colour of the navigation icon
        // and the menu icons; see setAppBarExpanded.
        findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(object : AppBarExpandedChangedListener() {
            override fun onExpandedChanged(expanded: Boolean) {
                setAppBarExpanded(expanded)
            }
        })

        // The title may contain links. LinkMovementMethod makes them tappable, and they use the
        // network's primary text colour.
        contentBinding.eventTitleTextView.run {
            NetworkColors.getInstance().let { setLinkTextColor(it.defaultPrimaryTextColor) }
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * The order matters: the translate request is sent, the flag is set, and the event is reloaded
     * with the flag set to true.
     */
    private fun translate(messageEid: String) {
        viewModel.translate(networkEid, messageEid)
        isTranslatingMessage = true
        viewModel.loadEvent(networkEid, eventEid, numberOfAvatars, isTranslatingMessage)
    }

    /**
     * Runs for each new EventState. The refresh spinner follows isLoading, event is replaced even
     * with null, and the rest is drawn only when an event is present.
     */
    override fun onChanged(uiState: EventState) {
        val loadingState = uiState.isLoading
        binding.eventDetailSwipeRefreshLayout.isRefreshing = loadingState

        event = uiState.event
        // optionsMenuItem is null until the menu has been created. The value is also kept in
        // isOptionsMenuVisible so that onCreateOptionsMenu can apply it later.
        uiState.event?.let { event ->
            optionsMenuItem?.isVisible = event.hasOptions
            isOptionsMenuVisible = event.hasOptions
            renderEvent(event, uiState.attachmentNameToMimeTypeMap)
        }

        // Each side effect below (toast, permission request, navigation, snackbar, error) is read
        // through get(uiState) and acts only on a non-null result.
        uiState.toast.get(uiState)?.let { toastErrorText ->
            Toast.makeText(this, toastErrorText, Toast.LENGTH_SHORT).show()
        }

        // Only whether a value is present matters here; its content is not used.
        if (uiState.askForStoragePermission.get(uiState) != null) {
            PermissionUtil.ensureStoragePermission(this)
        }

        // The navigation targets that need this screen's own intents are handled here. Any other
        // target is turned into an intent by toIntent, and a null intent is ignored.
        uiState.navigateTo.get(uiState)?.let { navigateTo ->
            when (navigateTo) {
                is CloseScreen -> finish()
                is NavigateToImagesScreen -> navigateToSliderScreen(
                    navigateTo.position,
                    navigateTo.imageUrls,
                    navigateTo.imageNames
                )

                is NavigateToUserFailed -> {
                    // Only the anonymized-user reason shows a message. Any other failure reason is
                    // dropped without feedback.
                    if (navigateTo.reasonNavigateFailed is ReasonNavigateFailed.UserAnonymized) {
                        Toast.makeText(this, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_LONG).show()
                    }
                }

                is NavigateToRecipients -> startActivity(
                    RecipientListActivity.getStartIntent(this, networkEid, navigateTo.messageEid)
                )

                is NavigateToFilePreview -> startActivity(
                    FilePreviewActivity.getStartIntent(
                        context = this,
                        fileUrl = navigateTo.fileUrl,
                        fileName = navigateTo.fileName,
                        mimeType = navigateTo.mimeType,
                        networkEid = navigateTo.networkEid
                    )
                )

                else -> navigateTo.toIntent(this, networkEid)?.let { startActivityOrInform(it) }
            }
        }

        uiState.showSnackbar.get(uiState)?.let { message ->
            makeSnackbar(message, Snackbar.LENGTH_LONG).show()
        }

        uiState.error.get(uiState)?.let { error ->
            ErrorHandler.handleError(this@EventDetailActivity, error)
        }
    }

    /**
     * Renders one event in a fixed order: interactions, restrictions, header, recipients and
     * audience, then the body and translation views, then the title, author line, date, location,
     * status, counts and reminder.
     */
    private fun renderEvent(event: EventTileUiModel, attachmentNameToMimeTypeMap: Map<String, String>) {
        interactionRenderer.render(event.interactions)
        restrictionRenderer.render(event)
        headerImageRenderer.render(event.headerImageUrl)
        recipientRenderer.render(event.recipientsBadge)
        audienceAdapter.setItems(event.audience)

        // The attachment MIME map is used only by the HTML renderer and is set just before it
        // renders.
        if (event.body.isHtml) {
            htmlBodyRenderer.setAttachmentNameToMimeTypeMap(attachmentNameToMimeTypeMap)
            htmlBodyRenderer.render(event)
        } else {
            bodyRenderer.render(event)
        }

        seeTranslationRenderer.render(event)
        translationRenderer.render(event)

        // The same title goes to the activity, the toolbar, the collapsing layout and the content
        // text view, so it shows whether the app bar is collapsed or expanded.
        title = event.title
        binding.toolbar.title = event.title
        binding.eventDetailCollapsingToolbarLayout.title = event.title
        contentBinding.eventTitleTextView.text = event.title
        // With author X and pronoun Y the argument is "X (Y)". A null or empty pronoun leaves just
        // "X".
        contentBinding.eventCreatedAtTextView.text = getString(
            R.string.EVENT_CREATED_BY,
            if (event.pronoun.isNullOrEmpty()) event.authorName else "${event.authorName} (${event.pronoun})"
        )

        renderDate(event.eventDate)
        renderLocation(event)
        renderStatus(event.status)
        renderResponderCounts(event)
        renderReminderFeature(event.reminder)
    }

    /**
     * Up navigation behaves like Back. The options item opens the message options sheet for this
     * event, with this activity as listener.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_options -> {
                val translationOptions =
                    if (!isTranslatingMessage) listOf(OptionType.REMOVE_TRANSLATION) else emptyList()
                MessageOptionsFragment.newInstance(eventEid, MessageModel.Type.EVENT.type, translationOptions)
                    .apply { setListener(this@EventDetailActivity) }
                    .show(supportFragmentManager, MessageOptionsFragment.TAG)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The menu is kept so that setAppBarExpanded can tint its icons. The options item starts with
     * the visibility remembered from the last state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.update_menu, menu)
        this.menu = menu
        optionsMenuItem = menu.findItem(R.id.action_options)?.apply {
            isVisible = isOptionsMenuVisible
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The flag is read back in onCreate ahead of the intent extra.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(TRANSLATE_MESSAGE, isTranslatingMessage)
    }

    /**
     * Receives the choice made in MessageOptionsFragment and maps each OptionType to one view
     * model call or navigation. Some branches pass the messageEid from actionData and others the
     * activity's eventEid. Types not listed only log a warning.
     */
    override fun applyMessageAction(actionData: MessageOptionsFragment.ActionsListener.ActionData) {
        val optionType = actionData.optionType
        val messageEid = actionData.messageEid
        val authorEid = actionData.authorEid
        val messageModelType = MessageModel.Type.fromLegacy(actionData.messageType)

        when (optionType) {
            OptionType.DELETE -> viewModel.delete(networkEid, messageEid, messageModelType)
            OptionType.REACTABLE -> viewModel.changeReactable(networkEid, messageEid, true)
            OptionType.NOT_REACTABLE -> viewModel.changeReactable(networkEid, messageEid, false)
            // Both combined types only change whether the message can be commented on;
            // reactability is left as it is.
            OptionType.COMMENTABLE, OptionType.COMMENTABLE_REACTABLE ->
                viewModel.changeCommentable(networkEid, messageEid, true)

            OptionType.NOT_COMMENTABLE, OptionType.NOT_COMMENTABLE_REACTABLE ->
                viewModel.changeCommentable(networkEid, messageEid, false)

            OptionType.LOCK -> viewModel.changeLocked(networkEid, messageEid, messageModelType, true)
            OptionType.UNLOCK -> viewModel.changeLocked(networkEid, messageEid, messageModelType, false)
            OptionType.NOTIFICATIONS_ON -> viewModel.changeSubscribed(networkEid, messageEid, true)
            OptionType.NOTIFICATIONS_OFF -> viewModel.changeSubscribed(networkEid, messageEid, false)
            OptionType.EDIT -> navigateToEditor(networkEid, eventEid)
            OptionType.CANCEL_EVENT -> viewModel.cancelEvent(networkEid, eventEid)
            OptionType.REINSTATE_EVENT -> viewModel.reinstateEvent(networkEid, eventEid)
            OptionType.TRANSLATE -> translate(messageEid)
            // The flag is cleared here as well as in the renderer's see-original handler, so later
            // loads stay untranslated.
            OptionType.REMOVE_TRANSLATION -> {
                viewModel.removeTranslation(messageEid)
                isTranslatingMessage = false
            }

            OptionType.REPORT_MESSAGE -> viewModel.reportMessage(networkEid, eventEid)
            // The report and block branches run only when the action data carries an author eid;
            // when it is null they do nothing.
            OptionType.REPORT_USER -> authorEid?.let { viewModel.reportUser(networkEid, authorEid) }
            OptionType.BLOCK_MESSAGE -> authorEid?.let { viewModel.blockMessage(networkEid, eventEid) }
            OptionType.BLOCK_USER -> authorEid?.let { viewModel.blockUser(networkEid, authorEid) }
            else -> Logger.reportWarning(TAG, "not implemented: $optionType")
        }
    }

    /**
     * Called by the reminder dialog after a reminder is saved. The snackbar action opens the
     * default reminder settings for this network.
     */
    override fun onEventReminderSetSuccess(message: String) {
        Snackbar
            .make(requireNotNull(binding.eventDetailRootView), message, Snackbar.LENGTH_LONG)
            .setAction(R.string.EVENT_REMINDER_DEFAULT_SETTINGS) {
                startActivity(
                    DefaultEventReminderSettingsActivity.newIntent(this, networkEid)
                )
            }
            .setActionTextColor(getColorCompat(R.color.event_reminder_snackbar_action_color))
            .show()
    }

    /**
     * When expanded the icons are white; when collapsed they use the network toolbar foreground
     * colour. The menu may not exist yet, in which case only the navigation icon is tinted.
     */
    private fun setAppBarExpanded(expanded: Boolean) {
        val color = when (expanded) {
            true -> ContextCompat.getColor(this, R.color.white)
            false -> NetworkColors.getInstance().toolbarFgColor
        }
        NetworkColorUtils.setToolbarNavigationIconColor(binding.toolbar, color)
        menu?.run { NetworkColorUtils.setMenuIconsTint(this, color) }
    }

    private fun navigateToEditor(networkEid: String, eventEid: String) {
        startActivity(ComposeEventActivity.editEventIntent(this, networkEid, eventEid))
    }

    /**
     * A Simple date shows one month and day; a Multi date shows a start and end range in the same
     * view. The time text is set in both cases.
     */
    private fun renderDate(eventDate: EventDate) {
        when (eventDate) {
            is EventDate.Simple -> contentBinding.eventDateSimpleDateView.setDate(eventDate.month, eventDate.day)
            is EventDate.Multi -> contentBinding.eventDateSimpleDateView.setDateRange(eventDate.start, eventDate.end)
        }
        contentBinding.eventTimeTextView.text = eventDate.time
    }

    /**
     * The location line shows when there is text or the location was edited, and never for a
     * cancelled event. Example: text "Hall" that was edited gives "Hall", the separator string,
     * then the edited label. Empty text that was edited gives only the edited label.
     */
    private fun renderLocation(event: EventTileUiModel) {
        val hasLocation = event.location.location.isNotEmpty()

        val shouldShowLocation = (hasLocation || event.location.isEdited) &&
                event.status != EventTileUiModel.Status.Cancelled

        if (shouldShowLocation) {
            val location = StringBuilder(event.location.location)

            if (event.location.isEdited) {
                if (hasLocation) {
                    location.append(" ")
                    location.append(getString(R.string.unicode_middle_dot))
                    location.append(" ")
                }
                location.append(getString(R.string.MESSAGE_EDITED))
            }
            contentBinding.eventLocationTextView.text = location
            ViewUtils.setVisible(contentBinding.eventLocationContainer, true)
        } else {
            ViewUtils.setVisible(contentBinding.eventLocationContainer, false)
        }
    }

    private fun renderStatus(status: EventTileUiModel.Status) {
        // Cancelled shows the banner and hides the response buttons; past events hide the banner
        // and the buttons, and active events restore them through the selected response style.
        when (status) {
            EventTileUiModel.Status.Cancelled -> showCancelled(true)
            EventTileUiModel.Status.Past -> {
                ViewUtils.setVisible(contentBinding.eventCancelledLinearLayout, false)
                showResponseButtons(false)
            }
            is EventTileUiModel.Status.Active -> {
                showCancelled(false)
                // A null answer and UNSPECIFIED both use the not-responded style. Here the button
                // row is already visible because of showCancelled(false) just above.
                when (status.eventResponse) {
                    null -> showNotRespondedButton()
                    HasEventModel.EventResponse.ATTEND -> showAttendingButton()
                    HasEventModel.EventResponse.MAYBE -> showMaybeButton()
                    HasEventModel.EventResponse.DECLINE -> showDeclinedButton()
                    HasEventModel.EventResponse.UNSPECIFIED -> showNotRespondedButton()
                }
            }
        }
    }

    /**
     * A response type missing from the map counts as 0. The invitee total is the sum of all four
     * counts, including attending.
     */
    private fun renderResponderCounts(event: EventTileUiModel) {
        val attendingCount = event.respondersCount[HasEventModel.EventResponse.ATTEND] ?: 0
        val maybeCount = event.respondersCount[HasEventModel.EventResponse.MAYBE] ?: 0
        val declinedCount = event.respondersCount[HasEventModel.EventResponse.DECLINE] ?: 0
        val notRespondedCount = event.respondersCount[HasEventModel.EventResponse.UNSPECIFIED] ?: 0

        // Example: attend 3, maybe 0, decline 1, unspecified 2 gives a total of 6. Attending and
        // invited show, maybe and its separator are hidden, and the attending separator shows.
        val totalInvitees = attendingCount + maybeCount + declinedCount + notRespondedCount

        val attendingText = stringProvider.getAttendeesString(attendingCount, event.isFutureEvent)
        val invitedText = stringProvider.getInviteesString(totalInvitees)

        contentBinding.attendingTextView.text = attendingText
        contentBinding.maybeTextView.text = getString(R.string.NUMBER_OF_MAYBE, maybeCount)
        contentBinding.invitedTextView.text = invitedText

        // Separator after attending only when attending is shown and something follows it
        ViewUtils.setVisible(
            contentBinding.attendingSeparatorView,
            attendingCount != 0 && (maybeCount != 0 || totalInvitees != 0)
        )

        // Separator after maybe only when maybe is shown and invited follows it
        ViewUtils.setVisible(contentBinding.maybeSeparatorView, maybeCount != 0 && totalInvitees != 0)

        ViewUtils.setVisible(contentBinding.attendingTextView, attendingCount != 0)
        ViewUtils.setVisible(contentBinding.maybeTextView, maybeCount != 0)
        ViewUtils.setVisible(contentBinding.invitedTextView, totalInvitees != 0)
    }

    /**
     * A Disabled reminder hides the reminder button completely. Enabled shows it and styles it by
     * whether a reminder is active.
     */
    private fun renderReminderFeature(reminder: FeatureToggle<Reminder>) {
        when (reminder) {
            is FeatureToggle.Enabled -> {
                renderReminder(reminder.value.isReminderActive)
                ViewUtils.setVisible(rsvpBinding.rsvpReminderLinearLayout, true)
            }
            is FeatureToggle.Disabled ->
                ViewUtils.setVisible(rsvpBinding.rsvpReminderLinearLayout, false)
        }
    }

    /**
     * An active reminder turns the text and the filled bell blue. An inactive one switches to the
     * RSVP bell icon and the default grey style.
     */
    private fun renderReminder(isReminderActive: Boolean) {
        rsvpBinding.apply {
            if (isReminderActive) {
                val color = this@EventDetailActivity.getColorCompat(R.color.blue)
                rsvpReminderTextView.setTextColor(color)
                rsvpReminderImageView.setImageResource(R.drawable.ic_bell)
                rsvpReminderImageView.setTintColor(color)
            } else {
                rsvpReminderImageView.setImageResource(R.drawable.ic_bell_rsvp)
                rsvpReminderTextView.rsvpDefaultStyle(rsvpReminderImageView)
            }
        }
    }

    /**
     * The cancelled banner and the response buttons are always shown opposite to each other.
     */
    private fun showCancelled(isVisible: Boolean) {
        ViewUtils.setVisible(contentBinding.eventCancelledLinearLayout, isVisible)
        showResponseButtons(!isVisible)
    }

    private fun showResponseButtons(isVisible: Boolean) {
        ViewUtils.setVisible(rsvpBinding.rsvpButtonsLinearLayout, isVisible)
    }

    /**
     * Each show*Button method resets the other two answers to the default style, colours the
     * chosen one and makes the row visible, so only one answer looks selected.
     */
    private fun showAttendingButton() {
        rsvpBinding.apply {
            rsvpMaybeTextView.rsvpDefaultStyle(rsvpMaybeTintedImageView)
            rsvpDeclineTextView.rsvpDefaultStyle(rsvpDeclineTintedImageView)

            val color = this@EventDetailActivity.getColorCompat(R.color.event_attending)
            rsvpAttendingTextView.setTextColor(color)
            rsvpAttendingTintedImageView.setTintColor(color)
            ViewUtils.setVisible(rsvpButtonsLinearLayout, true)
        }
    }

    private fun showDeclinedButton() {
        rsvpBinding.apply {
            rsvpMaybeTextView.rsvpDefaultStyle(rsvpMaybeTintedImageView)
            rsvpAttendingTextView.rsvpDefaultStyle(rsvpAttendingTintedImageView)

            val color = this@EventDetailActivity.getColorCompat(R.color.event_declined)
            rsvpDeclineTextView.setTextColor(color)
            rsvpDeclineTintedImageView.setTintColor(color)
            ViewUtils.setVisible(rsvpButtonsLinearLayout, true)
        }
    }

    private fun showMaybeButton() {
        rsvpBinding.apply {
            rsvpDeclineTextView.rsvpDefaultStyle(rsvpDeclineTintedImageView)
            rsvpAttendingTextView.rsvpDefaultStyle(rsvpAttendingTintedImageView)

            val color = this@EventDetailActivity.getColorCompat(R.color.event_maybe)
            rsvpMaybeTextView.setTextColor(color)
            rsvpMaybeTintedImageView.setTintColor(color)
            ViewUtils.setVisible(rsvpButtonsLinearLayout, true)
        }
    }

    /**
     * Unlike the three methods above, this one leaves the row's visibility unchanged. Callers rely
     * on showCancelled(false) to have made it visible.
     */
    private fun showNotRespondedButton() {
        rsvpBinding.apply {
            rsvpAttendingTextView.rsvpDefaultStyle(rsvpAttendingTintedImageView)
            rsvpMaybeTextView.rsvpDefaultStyle(rsvpMaybeTintedImageView)
            rsvpDeclineTextView.rsvpDefaultStyle(rsvpDeclineTintedImageView)
        }
    }

    /**
     * Declared inside the activity so it can read the colour resources. It greys both the label
     * and its icon.
     */
    private fun TextView.rsvpDefaultStyle(imageView: TintedImageView) {
        setTextColor(this@EventDetailActivity.getColorCompat(R.color.rsv_button_text_disabled))
        imageView.setTintColor(this@EventDetailActivity.getColorCompat(R.color.grey_icon))
    }

    private fun navigateToSliderScreen(position: Int, imageUrls: List<String>, imageNames: List<String>) {
        startActivity(FullscreenImageActivity.getStartIntent(this, position, imageUrls, imageNames, MessageModel.Type.EVENT))
    }

    /**
     * Only called with the loaded event, which is an EventTileUiModel passed as a Reactable. The
     * six reaction counts are copied from it into the intent.
     */
    private fun navigateToLikersScreen(reactable: Reactable) {
        startActivity(
            ReactionsActivity.getReactionsIntent(
                this,
                networkEid,
                reactable.eid,
                reactionsCount = ReactionsActivity.ReactionsCount(
                    reactable.reactions.likeCount,
                    reactable.reactions.loveCount,
                    reactable.reactions.celebrateCount,
                    reactable.reactions.laughCount,
                    reactable.reactions.surprisedCount,
                    reactable.reactions.sadCount
                ),
                contentType = "Event"
            )
        )
    }

    /**
     * The counts come from respondersCount in the same way as in renderResponderCounts, with
     * missing keys treated as 0. The ids come from the activity, not from the event.
     */
    private fun navigateToAudienceScreen(event: EventTileUiModel) {
        val attendingCount = event.respondersCount[HasEventModel.EventResponse.ATTEND] ?: 0
        val maybeCount = event.respondersCount[HasEventModel.EventResponse.MAYBE] ?: 0
        val declinedCount = event.respondersCount[HasEventModel.EventResponse.DECLINE] ?: 0
        val notRespondedCount = event.respondersCount[HasEventModel.EventResponse.UNSPECIFIED] ?: 0

        startActivity(
            EventAudienceActivity.getIntent(
                context = this,
                networkEid = networkEid,
                eventEid = eventEid,
                attendingCount = attendingCount,
                maybeCount = maybeCount,
                declinedCount = declinedCount,
                notRespondedCount = notRespondedCount,
                isFutureEvent = event.isFutureEvent
            )
        )
    }

    /**
     * The cast depends on onCreate having put a ComposeCommentFragment into
     * composeCommentContainer.
     */
    private fun focusInputOnComposeComment() {
        val fragment = supportFragmentManager.findFragmentById(R.id.composeCommentContainer)
        (fragment as ComposeCommentFragment).showKeyboard()
    }

    companion object {
        private val TAG = EventDetailActivity::class.java.simpleName

        /**
         * The same key is used for the intent extra and the saved-state entry that onCreate reads.
         */
        private const val TRANSLATE_MESSAGE = "TRANSLATE_MESSAGE"

        @JvmStatic
        @JvmOverloads
        fun getIntent(
            context: Context,
            networkId: String,
            eventEid: String,
            isForcingComposeComment: Boolean,
            translateMessage: Boolean? = false
        ): Intent {
            return Intent(context, EventDetailActivity::class.java)
                .putExtra("COMPOSE_COMMENT", isForcingComposeComment)
                .putExtra("NETWORK_EID", networkId)
                .putExtra("MESSAGE_EID", eventEid)
                .putExtra(TRANSLATE_MESSAGE, translateMessage)
        }
    }
}
