/*
 * Displays one news item with its comments list and a comment composer, and lets the user react,
 * acknowledge, translate and manage it. onCreate reads the network and item ids from the launch
 * intent, builds a set of renderers over the bound views, then gets NewsDetailViewModel, observes
 * its state and asks it to load the item. Each state emission reaches onChanged, which stores the
 * item, passes it through every renderer and runs one-off effects such as toasts, snackbars,
 * errors and navigation. User input (clicks, the options sheet through applyMessageAction, and the
 * translation toggles) goes back to the view model. The translation flag is kept in the saved
 * instance state so it survives recreation.
 */
package com.vallelix.feature.news.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.color.MaterialColors
import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.delegates.renderers.AckNewsLabelRenderer
import com.vallelix.controller.adapter.delegates.renderers.AttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.HeaderImageRenderer
import com.vallelix.controller.adapter.delegates.renderers.HtmlBodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.PinnerRenderer
import com.vallelix.controller.adapter.delegates.renderers.RecipientRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.controller.adapter.delegates.renderers.SeeTranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.controller.adapter.delegates.renderers.TranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.controller.adapter.delegates.renderers.news.DuplicateRenderer
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getFileName
import com.vallelix.extensions.getFileUrl
import com.vallelix.extensions.getHlsUrl
import com.vallelix.extensions.getSrcUrl
import com.vallelix.extensions.getVideoEid
import com.vallelix.extensions.sendAnalyticsForCheckReactorsNews
import com.vallelix.extensions.sendAnalyticsForReaction
import com.vallelix.extensions.sendAnalyticsForSeeReactions
import com.vallelix.extensions.sendEventWithContentType
import com.vallelix.extensions.sendOpenImageEvent
import com.vallelix.extensions.sendSwipeImageEvent
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.setVisible
import com.vallelix.extensions.tintBackgroundWithAlpha
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.filepreview.AttachmentFileOptionsFragment
import com.vallelix.feature.filepreview.FilePreviewActivity
import com.vallelix.feature.options.message.MessageOptionsFragment
import com.vallelix.feature.reactions.ReactionsActivity
import com.vallelix.feature.user.list.UserListActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.module.data.model.domain.RestrictableModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.ui.activities.VideoActivity
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.NewsTileUiModel
import com.vallelix.ui.models.Reactable
import com.vallelix.ui.navigation.CloseScreen
import com.vallelix.ui.navigation.NavigateToFilePreview
import com.vallelix.ui.navigation.NavigateToImagesScreen
import com.vallelix.ui.navigation.NavigateToRecipients
import com.vallelix.ui.navigation.NavigateToUserFailed
import com.vallelix.ui.navigation.toIntent
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.DateUtil
import com.vallelix.util.DialogUtils
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColors
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.ensureStoragePermission
import com.vallelix.util.setMenuIconsTint
import com.vallelix.util.setToolbarNavigationIconColor
import com.vallelix.util.updateCollapsingToolbarAndStatusBarColors
import com.vallelix.util.helper.AppBarExpandedChangedListener
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed

import dagger.android.AndroidInjection

import io.noties.markwon.Markwon

import javax.inject.Inject

import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityNewsDetailBinding

import org.wordpress.aztec.AztecAttributes
import org.wordpress.aztec.AztecText

/**
 * Observes its own NewsItemState through onChanged and receives the options sheet's chosen action
 * through applyMessageAction, so it is both the state sink and the action listener.
 */
class NewsDetailActivity : AppCompatActivity(), MessageOptionsFragment.ActionsListener, Observer<NewsItemState> {

    /**
     * Filled by AndroidInjection.inject at the top of onCreate, before any other injected field is
     * read.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var stringProvider: StringProvider

    @Inject
    lateinit var dateUtil: DateUtil

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    @Inject
    lateinit var markwon: Markwon

    @Inject
    lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    /**
     * Assigned in setupNewsDetail. Click lambdas that use it run only after that point, so the
     * lateinit is always set before they fire.
     */
    private lateinit var viewModel: NewsDetailViewModel

    /**
     * All of these are created in initRenderers, which runs before the view model is observed, so
     * onChanged never sees them uninitialised.
     */
    private lateinit var restrictionRenderer: RestrictionRenderer
    private lateinit var translationRenderer: TranslationRenderer
    private lateinit var interactionRenderer: InteractionRenderer
    private lateinit var recipientRenderer: RecipientRenderer
    private lateinit var timestampRenderer: TimestampRenderer
    private lateinit var headerImageRenderer: HeaderImageRenderer
    private lateinit var bodyRenderer: BodyRenderer
    private lateinit var htmlBodyRenderer: HtmlBodyRenderer
    private lateinit var attachmentRenderer: AttachmentRenderer
    private lateinit var seeTranslationRenderer: SeeTranslationRenderer
    private lateinit var avatarRenderer: UserAuthorAvatarRenderer<NewsTileUiModel>
    private lateinit var ackNewsLabelRenderer: AckNewsLabelRenderer
    private lateinit var duplicateRenderer: DuplicateRenderer
    private lateinit var binding: ActivityNewsDetailBinding

    /**
     * These getters go through binding on every access, so they can only be used once binding has
     * been inflated in onCreate.
     */
    private val footerBinding get() = binding.messageFooterView
    private val countersBinding get() = binding.countersInclude
    private val lockedBinding get() = binding.lockedInclude
    private val authorBinding get() = binding.authorInclude
    private val translationBinding get() = binding.translationInclude
    private val embedBinding get() = binding.embedInclude
    /**
     * Lazy because it reads pinnerBinding and therefore binding. Its first use is the
     * isMoreIconVisible call in initRenderers, which comes after inflation.
     */
    private val pinnerRenderer: PinnerRenderer by lazy { PinnerRenderer(pinnerBinding.pinInfoContainer, pinnerBinding.pinnerNameTextView, pinnerBinding.pinMoreIcon) }
    private val pinnerBinding get() = binding.pinnerInclude

    private val commentButton get() = footerBinding.containerCommentButton
    private val btnReaction get() = footerBinding.btnReaction
    private val txtCommentCount get() = footerBinding.txtCommentCount
    private val txtReactionsCount get() = countersBinding.txtReactionsCount
    private val viewReactionsClick get() = countersBinding.containerReactions
    private val duplicationBinding get() = binding.duplicationInclude
    private val seeTranslationLayout get() = binding.seeTranslationLayout.root
    private val seeOriginalLayout get() = binding.translationInclude.seeOriginalLayout.root

    /**
     * Both are read from required intent extras in onCreate. The non-null assertion throws if the
     * launching intent left either one out.
     */
    private lateinit var networkEid: String
    private lateinit var newsItemEid: String
    /**
     * Passed to ComposeCommentFragment only when it is first created.
     */
    private var isForcingComposeComment: Boolean = false
    /**
     * Set when a translation is requested and cleared when the original is restored, whether from
     * the renderers or the options sheet. It is written to the saved state and sent with refresh
     * loads.
     */
    private var isTranslatingMessage: Boolean = false
    /**
     * Remembers the options item's visibility, because a state emission can arrive before
     * onCreateOptionsMenu has created the menu item.
     */
    private var isOptionsMenuVisible = false

    /**
     * Null until onCreateOptionsMenu runs. Writes made through the safe call before that are
     * dropped, which is why isOptionsMenuVisible also keeps the value.
     */
    private var optionsMenuItem: MenuItem? = null
    /**
     * Holds the latest item from the view model. It stays null before the first load, so every
     * click handler that needs it goes through a null-safe let.
     */
    private var newsItem: NewsTileUiModel? = null

    /**
     * Kept so the menu icons can be re-tinted when the app bar expands or collapses.
     */
    private var menu: Menu? = null
    /**
     * Read once in onCreate and given to both translation renderers when they are built. A change
     * to the toggle later on does not reach this screen.
     */
    private var translationVisibilityEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection has to happen before super.onCreate, so the injected fields already exist when
        // restored fragments or later setup code use them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        binding = ActivityNewsDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // This must come before setupNewsDetail, because initRenderers passes the flag to the
        // translation renderers' constructors.
        translationVisibilityEnabled = featureToggleRepositoryCo.getCombinedTogglesBlocking().isTranslationVisibilityEnabled
        initToolbar()
        // The keys match the ones written by getIntent in the companion object.
        networkEid = intent.getStringExtra("NETWORK_EID")!!
        newsItemEid = intent.getStringExtra("MESSAGE_EID")!!
        isForcingComposeComment = intent.getBooleanExtra("COMPOSE_COMMENT", false)
        // Saved state wins over the launch extra. For example, a screen opened with
        // TRANSLATE_MESSAGE true whose user then chose to show the original saved false, so after
        // a rotation it does not translate again.
        isTranslatingMessage = savedInstanceState?.getBoolean(TRANSLATE_MESSAGE)
            ?: intent.getBooleanExtra(TRANSLATE_MESSAGE, false)
        setupNewsDetail()
        // After recreation the fragment manager has already restored the comments fragment, so
        // this finds it. A new instance is made only when nothing is found, and it is added only
        // on first creation.
        var commentsListFragment =
            supportFragmentManager.findFragmentById(R.id.commentsListContainer) as CommentsListFragment?

        commentsListFragment = commentsListFragment
            ?: CommentsListFragment.newInstance(networkEid, newsItemEid)

        // Pull-to-refresh reloads the item with the current translation flag and tells the
        // comments list to refresh as well.
        binding.newsItemDetailSwipeRefreshLayout.setOnRefreshListener {
            viewModel.loadNewsItem(networkEid, newsItemEid, isTranslatingMessage)
            commentsListFragment?.onRefresh()
        }

        // Fragments are added only on first creation. On recreation they come back from the saved
        // state, and adding them again would duplicate them. commitNow attaches them at once, and
        // focusInputOnComposeComment later relies on finding the composer in its container.
        if (savedInstanceState == null) {
            val composeCommentFragment = ComposeCommentFragment.newInstance(
                ComposeCommentFragment.Arguments.NewComment(
                    networkEid = networkEid,
                    parentEid = newsItemEid,
                    isForcingCompose = isForcingComposeComment
                )
            )
            supportFragmentManager.beginTransaction()
                .add(R.id.commentsListContainer, commentsListFragment)
                .add(R.id.composeCommentContainer, composeCommentFragment)
                .commitNow()
        }
    }

    /**
     * Views and renderers have to exist before observation starts, because the first emission goes
     * straight into renderNewsItem. Observation is then set up before the load, so the load's
     * results are delivered.
     */
    private fun setupNewsDetail() {
        initViews()
        initRenderers()
        initClickListeners()

        viewModel = ViewModelProvider(this, viewModelFactory).get(NewsDetailViewModel::class.java)
        viewModel.observeUiState(this, this)
        viewModel.loadNewsItem(networkEid, newsItemEid)
        // The initial load is made without the translation flag, and a separate translate request
        // follows when the flag is set.
        if (isTranslatingMessage) {
            viewModel.translate(networkEid, newsItemEid)
        }
    }

    private fun initRenderers() {
        // MaterialColors.getColor returns the given fallback when the theme does not resolve
        // colorNeutralWhite.
        footerBinding.messageFooterLinearLayout
            .setBackgroundColor(
                MaterialColors.getColor(
                    this,
                    R.attr.colorNeutralWhite,
                    -1
                )
            )
        headerImageRenderer = HeaderImageRenderer(
            binding.newsItemRootView,
            binding.headerImageView
        )

        recipientRenderer = RecipientRenderer(binding.recipientLabelTextView)

        interactionRenderer = InteractionRenderer(
            footerBinding.messageFooterLinearLayout,
            btnReaction,
            txtReactionsCount,
            txtCommentCount,
            countersBinding.imgNewsReaders,
            countersBinding.txtExtraInfo,
            countersBinding.countersLinearLayout,
            countersBinding.containerReactions
        )

        restrictionRenderer = RestrictionRenderer(
            footerBinding.messageFooterLinearLayout,
            lockedBinding.messageFooterLockedLayout,
            lockedBinding.messageFooterLockedText,
            stringProvider
        )

        timestampRenderer = TimestampRenderer(
            authorBinding.messageTimestampTextView,
            authorBinding.isEditedTextView,
            authorBinding.isEditedDividerTextView,
            dateUtil = dateUtil
        )

        // BodyRenderer and HtmlBodyRenderer share the same body text view and read-more view.
        // renderNewsItem chooses one of them per item, based on body.isHtml.
        bodyRenderer = BodyRenderer(
            binding.messageBodyView.messageBodyText,
            binding.messageReadMoreText,
            onUrlClick = { viewModel.handleUrlClick(it) },
            markwon = markwon
        )

        htmlBodyRenderer = HtmlBodyRenderer(
            binding.messageBodyView.messageBodyText,
            binding.messageReadMoreText
        )

        // The callback translates the item it was given, sets the flag so refreshes and recreation
        // keep the translation, and logs an analytics event.
        seeTranslationRenderer = SeeTranslationRenderer(
            seeTranslationLayout,
            {
                viewModel.translate(networkEid, it.eid)
                isTranslatingMessage = true
                analyticsWrapper.sendEventWithContentType("Translate content", "News")
            },
            translationVisibilityEnabled
        )

        // The show-original callback removes the translation through the view model and clears the
        // flag, mirroring the translate callback above.
        translationRenderer = TranslationRenderer(
            translationBinding.translationLayout,
            binding.messageBodyView.messageBodyText,
            translationBinding.bodyInclude.translationBodyHtmlTextView,
            translationBinding.bodyInclude.translationTitleTextView,
            seeTranslationLayout,
            seeOriginalLayout,
            {
                viewModel.removeTranslation(it.eid)
                isTranslatingMessage = false
                analyticsWrapper.sendEventWithContentType("Show original content", "News")
            },
            translationVisibilityEnabled
        )

        avatarRenderer = UserAuthorAvatarRenderer(
            binding.newsItemContainerLayout,
            authorBinding.messageAvatarImageView,
            binding.messageHeaderTextView
        )

        // Plain taps go to handleAttachmentClick and option taps to handleAttachmentOptionClick.
        // Slider taps open the fullscreen gallery at the tapped position. Low-data mode is read
        // once here, when the renderer is built.
        attachmentRenderer = AttachmentRenderer(
            binding.newsItemContainerLayout,
            embedBinding.messageEmbedLayout,
            false,
            attachmentClickListener = ::handleAttachmentClick,
            sliderAttachmentClickListener = { attachment, position ->
                navigateToSliderScreen(attachment, position)
                analyticsWrapper.sendOpenImageEvent(type = MessageModel.Type.NEWS)
            },
            attachmentOptionsClickListener = ::handleAttachmentOptionClick,
            sliderSwipeListener = {
                analyticsWrapper.sendSwipeImageEvent(type = MessageModel.Type.NEWS)
            },
            isLowDataModeEnabled = sharedStorageUtils.isLowDataModeEnabled
        )

        ackNewsLabelRenderer = AckNewsLabelRenderer(
            binding.ackNewsLabelLayout,
            binding.newsAckInclude.ackNewsTextView
        )
        // The pin's more icon is hidden on this screen.
        pinnerRenderer.isMoreIconVisible(false)
        duplicateRenderer = DuplicateRenderer(
            duplicationBinding.root,
            duplicationBinding.descriptionTextView,
            stringProvider
        )
    }

    private fun initClickListeners() {
        // The reaction change is sent to the view model first. Analytics are logged only when an
        // item has already been loaded.
        btnReaction.setReactionsClickListener { reactionType, isToggled ->
            changeReaction(reactionType, isToggled)
            newsItem?.let {
                analyticsWrapper.sendAnalyticsForReaction(it, isToggled, reactionType, "News")
            }
        }
        btnReaction.setReactionsPopupListener {
            analyticsWrapper.sendAnalyticsForSeeReactions("News")
        }
        viewReactionsClick.setOnClickListener {
            newsItem?.let {
                navigateToLikersScreen(it)
                analyticsWrapper.sendAnalyticsForCheckReactorsNews()
            }
        }
        commentButton.setOnClickListener { focusInputOnComposeComment() }
        binding.recipientLabelTextView.setOnClickListener { viewModel.openRecipients(networkEid, newsItemEid) }
        authorBinding.messageAvatarImageView.setOnClickListener { navigateToAuthor() }
        binding.readByTextView.setOnClickListener { newsItem?.let { navigateToReadersScreen(it) } }
        binding.acknowledgedByTextView.setOnClickListener { newsItem?.let { navigateToAcknowledgersScreen(it) } }

        // This check repeats the visibility rule from renderAcknowledgeButton. Because it uses ==
        // false on the lock state, a null restriction state also blocks the dialog.
        binding.acknowledgeNewsButton.setOnClickListener {
            if (newsItem?.isAcknowledgeable == true && newsItem?.restrictionState?.isLocked == false) {
                analyticsWrapper.logEvent(Event.SimpleEvent("Acknowledge news button"))

                val buildAlertDialog = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)

                buildAlertDialog.apply {
                    setTitle(getString(R.string.ALERT_ACKNOWLEDGE_NEWS_TITLE))
                    setMessage(getString(R.string.ALERT_ACKNOWLEDGE_NEWS_DESCRIPTION))
                    setPositiveButton(getString(R.string.ALERT_ACKNOWLEDGE_NEWS_BUTTON_OK)) { _, _ ->
                        analyticsWrapper.logEvent(Event.SimpleEvent("Confirm acknowledgement dialog"))
                        viewModel.acknowledgeRead(networkEid, newsItemEid)
                    }
                    setNegativeButton(getString(R.string.ACTION_CANCEL)) { _, _ ->
                        analyticsWrapper.logEvent(Event.SimpleEvent("Dismiss acknowledgement dialog"))
                    }
                    // The dialog cannot be dismissed by tapping outside it, so the user has to
                    // choose confirm or cancel. Each choice logs its own event.
                    setCancelable(false)
                    create().show()
                }
            }
        }

        // The body text view is an AztecText. Link taps and inline image taps go to the view
        // model, and video taps open the video player directly.
        binding.messageBodyView.messageBodyText.apply {
            isLinkTapEnabled = true
            setLinkTappedListener(this@NewsDetailActivity) { url ->
                viewModel.onLinkClicked(networkEid, url)
            }
            setOnImageTappedListener(object: AztecText.OnImageTappedListener {
                override fun onImageTapped(attrs: AztecAttributes, naturalWidth: Int, naturalHeight: Int) {
                    val imageUrl = attrs.getSrcUrl() ?: return
                    viewModel.onImageClicked(networkEid, newsItemEid, imageUrl)
                }
            })
            setOnVideoTappedListener(object : AztecText.OnVideoTappedListener {
                override fun onVideoTapped(attrs: AztecAttributes) {
                    // A video span that lacks either the HLS URL or the file URL does nothing when
                    // tapped. renderNewsItem writes those values onto the spans after rendering
                    // HTML.
                    val hlsUrl = attrs.getHlsUrl() ?: return
                    val fileUrl = attrs.getFileUrl() ?: return

                    startActivityOrInform(
                        VideoActivity.getStartIntentForHls(
                            this@NewsDetailActivity,
                            hlsUrl,
                            fileUrl,
                            attrs.getFileName()
                        )
                    )
                }
            })
            setLinkTextColor(NetworkColors.getInstance().getNetworkLinkColor())
        }
    }

    /**
     * Ignored until an item has loaded. It uses the loaded item's eid rather than newsItemEid.
     */
    private fun changeReaction(type: ReactableModel.ReactionType, isToggled: Boolean) {
        newsItem?.let {
            viewModel.changeReaction(networkEid, it.eid, isToggled, type)
        }
    }

    /**
     * Anonymized authors only produce a toast. Otherwise the profile opens, provided the item has
     * an author eid.
     */
    private fun navigateToAuthor() {
        if (newsItem?.authorState == AuthorState.ANONYMIZED) {
            Toast.makeText(this, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_SHORT).show()
        } else {
            newsItem?.authorEid?.let { navigateToUserScreen(it) }
        }
    }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        updateCollapsingToolbarAndStatusBarColors(this, binding.collapsingToolbar)

        // The toolbar is pushed down by the top system bar inset. Returning CONSUMED stops the app
        // bar's children from also receiving those insets.
        ViewCompat.setOnApplyWindowInsetsListener(binding.appBar) { _, insets ->
            val topInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val toolbarLayoutParams = binding.toolbar.layoutParams as ViewGroup.MarginLayoutParams
            toolbarLayoutParams.topMargin = topInsets
            WindowInsetsCompat.CONSUMED
        }

        // Re-tints the navigation and menu icons each time the app bar switches between expanded
        // and collapsed.
        binding.appBar.addOnOffsetChangedListener(object: AppBarExpandedChangedListener() {
            override fun onExpandedChanged(expanded: Boolean) {
                setAppBarExpanded(expanded)
            }
        })
    }

    private fun initViews() {
        val colors = NetworkColors.getInstance()
        binding.messageHeaderTextView.apply {
            setLinkTextColor(colors.getDefaultPrimaryTextColor())
            // LinkMovementMethod is needed for links in the header text to respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        binding.acknowledgeNewsButton.apply {
            tintBackgroundWithAlpha(ContextCompat.getColor(this@NewsDetailActivity, R.color.orange_warning))
        }
    }

    /**
     * Called on every state emission. newsItem is replaced even when the new state has no item, so
     * it can become null again.
     */
    override fun onChanged(uiState: NewsItemState) {
        binding.newsItemDetailSwipeRefreshLayout.isRefreshing = uiState.isLoading
        newsItem = uiState.newsItem

        uiState.newsItem?.let {
            // Applied directly when the menu already exists, and stored for onCreateOptionsMenu
            // when it does not.
            optionsMenuItem?.isVisible = it.hasOptions
            isOptionsMenuVisible = it.hasOptions

            renderNewsItem(it, uiState.attachmentNameToMimeTypeMap, uiState.showAuthorContainer)
        }

        // This runs even when there is no item. A null restriction state counts as not disabled,
        // so the margin is applied.
        binding.newsItemDetailSwipeRefreshLayout.setPadding(
            0,
            0,
            0,
            getBottomPadding(newsItem?.restrictionState, uiState.isSeparateCommentsAndReactionsEnabled)
        )

        // Each one-off field is read through its index operator with the state as the key. A
        // non-null result triggers one side effect (a toast, a permission check, navigation, a
        // snackbar, an error or a dialog).
        uiState.toast[uiState]?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        uiState.askForStoragePermission[uiState]?.let { ensureStoragePermission(this) }
        // CloseScreen, images, failed user navigation, recipients and file preview are handled
        // here. Every other destination goes through toIntent and is started only when an intent
        // comes back.
        uiState.navigateTo[uiState]?.let { navigateTo ->
            when (navigateTo) {
                is CloseScreen -> finish()
                is NavigateToImagesScreen -> navigateToSliderScreen(navigateTo.position, navigateTo.imageUrls, navigateTo.imageNames)
                is NavigateToUserFailed -> {
                    // UserAnonymized is the only failure reason handled, and it shows a long
                    // toast.
                    when (navigateTo.reasonNavigateFailed) {
                        is ReasonNavigateFailed.UserAnonymized -> {
                            Toast.makeText(
                                this,
                                R.string.CONVERSATION_DELETED_USER_BANNER,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                is NavigateToRecipients -> startActivity(RecipientListActivity.getStartIntent(this, networkEid, navigateTo.messageEid))
                is NavigateToFilePreview -> startActivity(
                    FilePreviewActivity.getStartIntent(
                        this,
                        navigateTo.fileUrl,
                        navigateTo.fileName,
                        navigateTo.mimeType,
                        navigateTo.networkEid
                    )
                )
                else -> navigateTo.toIntent(this, networkEid)?.let { intent ->
                    startActivityOrInform(intent)
                }
            }
        }
        uiState.showSnackbar[uiState]?.let { makeSnackbar(this, it, Snackbar.LENGTH_LONG).show() }
        uiState.error[uiState]?.let { ErrorHandler.handleError(this, it) }
        // The dialog's action opens MainActivity on its news drafts view, using the "DRAFT"
        // argument.
        uiState.showDuplicationInProgress[uiState]?.let {
            DialogUtils.showNewsDuplicationInProgressDialog(this) {
                startActivity(MainActivity.getIntentForNews(this, "DRAFT"))
            }
        }
    }

    /**
     * Returns 0 when commenting is off for the item, and the compose_comment_margin dimension
     * otherwise. The flag decides which restriction field counts. For example, with the flag on
     * and isCommentDisabled true, the result is 0. With the flag off, the same state gives the
     * margin unless isCommentsAndReactionDisabled or isLocked is true.
     */
    private fun getBottomPadding(restrictionState: RestrictableModel.State?, isSeparateCommentsAndReactionsEnabled: Boolean): Int {
        val gone =
            if (isSeparateCommentsAndReactionsEnabled)
                restrictionState?.isCommentDisabled == true || restrictionState?.isLocked == true
            else
                restrictionState?.isCommentsAndReactionDisabled == true || restrictionState?.isLocked == true

        return if (gone) {
            0
        } else {
            resources.getDimensionPixelSize(R.dimen.compose_comment_margin)
        }
    }

    /**
     * Every render call runs on every emission. Visibility is therefore recomputed each time,
     * rather than only being switched on once.
     */
    private fun renderNewsItem(newsItem: NewsTileUiModel, attachmentNameToMimeType: Map<String, String>, shouldShowAuthorContainer: Boolean) {
        interactionRenderer.render(newsItem.interactions)
        restrictionRenderer.render(newsItem)
        timestampRenderer.render(newsItem)
        headerImageRenderer.render(newsItem.headerImageUrl)
        recipientRenderer.render(newsItem.recipientsBadge)
        avatarRenderer.render(newsItem)
        ackNewsLabelRenderer.render(newsItem)

        if (newsItem.body.isHtml) {
            // The MIME type map must be set before render so the HTML renderer has it while
            // building the body.
            htmlBodyRenderer.setAttachmentNameToMimeTypeMap(attachmentNameToMimeType)
            htmlBodyRenderer.render(newsItem)
            // Read after the HTML render, so the ids describe the body that was just set.
            val videoEids = binding.messageBodyView.messageBodyText.videoEids
            val videos = newsItem.attachments.filterIsInstance<AttachmentUiModel.Video>()
            // Each video attachment is matched to inline spans by eid. Its stream URL, file URL
            // and name are copied onto those spans, and a missing HLS URL is written as an empty
            // string.
            videos.forEach { video ->
                binding.messageBodyView.messageBodyText.videoSpans.forEach {
                    if (it.attributes.getVideoEid() == video.eid) {
                        it.attributes.setValue("hls_url", video.hls.orEmpty())
                        it.attributes.setValue("file_url", video.url)
                        it.attributes.setValue("file_name", video.name)
                    }
                }
            }
            // Videos already embedded inline are removed from the attachment list so they are not
            // shown twice. For example, attachments [Video v1, Video v2, File f] with v1 embedded
            // in the HTML reach the attachment renderer as [v2, f].
            val attachmentsWithoutInlineFromHtml = newsItem.attachments.filterNot {
                it is AttachmentUiModel.Video && videoEids.contains(it.eid)
            }
            // copy builds a new model for the attachment renderer only. The newsItem passed to the
            // other renderers keeps its full attachment list.
            val filteredModel = newsItem.copy(attachments = attachmentsWithoutInlineFromHtml)
            attachmentRenderer.render(filteredModel)
        } else {
            bodyRenderer.render(newsItem)
            attachmentRenderer.render(newsItem)
        }
        seeTranslationRenderer.render(newsItem)
        translationRenderer.render(newsItem)

        // The title is set on the activity, the toolbar, the collapsing toolbar and the header
        // text, so it shows in both the expanded and the collapsed app bar.
        title = newsItem.title
        binding.toolbar.title = newsItem.title
        binding.collapsingToolbar.title = newsItem.title

        binding.messageHeaderTextView.text = newsItem.title

        // A non-empty pronoun is added in brackets, as in "Name (pronoun)". A null or empty
        // pronoun leaves just the name.
        authorBinding.authorHeader.text =
            if (!newsItem.pronoun.isNullOrEmpty()) newsItem.authorName + " (" + newsItem.pronoun + ")"
            else newsItem.authorName
        authorBinding.newsAuthorHeaderContainerLinearLayout.setVisible(shouldShowAuthorContainer)

        // The schedule card appears only when publishTimeInfo has non-blank text. Null, empty or
        // whitespace hides it.
        if(!newsItem.publishTimeInfo.isNullOrBlank()) {
            binding.scheduleTimeTextView.text = newsItem.publishTimeInfo
            binding.scheduleTimeContainerCardView.setVisible(true)
        } else {
            binding.scheduleTimeContainerCardView.setVisible(false)
        }

        renderAuthorVisibleInfo(newsItem)

        renderAcknowledgeButton(newsItem)
        pinnerRenderer.render(newsItem)

        duplicateRenderer.render(newsItem)
    }

    private fun renderAcknowledgeButton(newsItem: NewsTileUiModel) {
        // If state is locked hide acknowledge button
        binding.acknowledgeNewsButton.setVisible(
            newsItem.isAcknowledgeable && !newsItem.isAcknowledgedByUser && !newsItem.restrictionState.isLocked
        )
    }

    /**
     * The read-by line shows whenever its text is non-null. The acknowledged-by line also requires
     * the item to be acknowledgeable.
     */
    private fun renderAuthorVisibleInfo(newsItem: NewsTileUiModel) {
        val visibleInfo = newsItem.authorVisibleInfo
        binding.readByTextView.apply {
            text = visibleInfo.readBy
            setVisible(visibleInfo.readBy != null)
        }
        binding.acknowledgedByTextView.apply {
            text = visibleInfo.acknowledgedBy
            setVisible(newsItem.isAcknowledgeable && visibleInfo.acknowledgedBy != null)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed(); true
            }
            R.id.action_options -> {
                // While a translation is active the sheet gets an empty list. Otherwise it gets a
                // list holding REMOVE_TRANSLATION.
                val optionsTypes = if (isTranslatingMessage) emptyList() else listOf(OptionType.REMOVE_TRANSLATION)
                MessageOptionsFragment.newInstance(newsItemEid, MessageModel.Type.NEWS.type, optionsTypes)
                    .apply { listener = this@NewsDetailActivity }
                    .show(supportFragmentManager, MessageOptionsFragment.TAG)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The menu and its options item are kept so later state emissions and app bar changes can
     * update them. The stored visibility is applied here in case state arrived first.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.update_menu, menu)
        this.menu = menu
        optionsMenuItem = menu.findItem(R.id.action_options)
        optionsMenuItem?.isVisible = isOptionsMenuVisible
        return super.onCreateOptionsMenu(menu)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This flag is read back in onCreate, where it takes priority over the intent extra.
        outState.putBoolean(TRANSLATE_MESSAGE, isTranslatingMessage)
    }

    /**
     * Called by MessageOptionsFragment with the chosen option. Each option becomes a single view
     * model call for this network, and the legacy message type is converted first for the calls
     * that need it.
     */
    override fun applyMessageAction(actionData: MessageOptionsFragment.ActionsListener.ActionData) {
        val optionType = actionData.optionType
        val messageEid = actionData.messageEid
        val authorEid = actionData.authorEid
        val messageType = MessageModel.Type.fromLegacy(actionData.messageType)
        when (optionType) {
            OptionType.NOTIFICATIONS_ON -> viewModel.changeSubscribed(networkEid, messageEid, true)
            OptionType.NOTIFICATIONS_OFF -> viewModel.changeSubscribed(networkEid, messageEid, false)
            OptionType.NOT_COMMENTABLE_REACTABLE, OptionType.NOT_COMMENTABLE -> viewModel.changeCommentable(networkEid, messageEid, false)
            OptionType.COMMENTABLE_REACTABLE, OptionType.COMMENTABLE -> viewModel.changeCommentable(networkEid, messageEid, true)
            OptionType.NOT_REACTABLE -> viewModel.changeReactable(networkEid, messageEid, false)
            OptionType.REACTABLE -> viewModel.changeReactable(networkEid, messageEid, true)
            OptionType.UNLOCK -> viewModel.changeLocked(networkEid, messageEid, messageType, false)
            OptionType.LOCK -> viewModel.changeLocked(networkEid, messageEid, messageType, true)
            OptionType.DELETE -> {
                logNewsDeleteEvent()
                viewModel.delete(networkEid, messageEid, messageType)
            }
            OptionType.EDIT -> viewModel.openEditMessage(messageEid, messageType)
            // Both translation options keep isTranslatingMessage in step with the request,
            // matching what the translation renderers' callbacks do.
            OptionType.TRANSLATE -> {
                viewModel.translate(networkEid, messageEid)
                isTranslatingMessage = true
            }
            OptionType.REMOVE_TRANSLATION -> {
                viewModel.removeTranslation(messageEid)
                isTranslatingMessage = false
            }
            OptionType.PIN -> viewModel.pin(networkEid, messageEid, actionData.chosenDate, messageType)
            OptionType.UNPIN -> viewModel.unpin(networkEid, messageEid)
            OptionType.REPORT_MESSAGE -> viewModel.reportMessage(networkEid, messageEid)
            // The report-user and block-user options do nothing when the action data has no author
            // eid.
            OptionType.REPORT_USER -> authorEid?.let { viewModel.reportUser(networkEid, it) }
            OptionType.BLOCK_MESSAGE -> viewModel.blockMessage(networkEid, messageEid)
            OptionType.BLOCK_USER -> authorEid?.let { viewModel.blockUser(networkEid, it) }
            OptionType.DUPLICATE -> viewModel.duplicate(networkEid, messageEid, messageType)
            else -> Logger.reportWarning(TAG, "not implemented: $optionType")
        }
    }

    /**
     * The menu can still be null if the app bar changes before the options menu is created, in
     * which case only the navigation icon is tinted.
     */
    private fun setAppBarExpanded(isExpanded: Boolean) {
        val color = getIconsColor(isExpanded)
        binding.toolbar.setToolbarNavigationIconColor(color)
        menu?.setMenuIconsTint(color)
    }

    /**
     * White while expanded, and the network's toolbar foreground color once collapsed.
     */
    private fun getIconsColor(isExpanded: Boolean): Int {
        return when (isExpanded) {
            true -> ContextCompat.getColor(this, R.color.white)
            false -> NetworkColors.getInstance().getToolbarFgColor()
        }
    }

    /**
     * The file options sheet opens only when the attachment has a non-empty file URL.
     */
    private fun handleAttachmentOptionClick(attachment: AttachmentUiModel.File) {
        val fileUrl = attachment.fileUrl

        if (!fileUrl.isNullOrEmpty()) {
            AttachmentFileOptionsFragment.newInstance(
                attachment.fileName,
                fileUrl,
                attachment.mimeType
            ).show(supportFragmentManager, AttachmentFileOptionsFragment.TAG)
        }
    }

    /**
     * Slider taps are ignored here because the renderer reports them through
     * sliderAttachmentClickListener. A file downloads only when ensureStoragePermission returns
     * true, and a video without an HLS URL does nothing.
     */
    private fun handleAttachmentClick(attachment: AttachmentUiModel) {
        when (attachment) {
            is AttachmentUiModel.Image -> {
                navigateToFullscreenImageScreen(attachment)
                analyticsWrapper.sendOpenImageEvent(type = MessageModel.Type.NEWS)
            }
            is AttachmentUiModel.Slider -> {}
            is AttachmentUiModel.File -> {
                if (ensureStoragePermission(this)) {
                    viewModel.downloadFile(networkEid, attachment)
                }
            }
            is AttachmentUiModel.Url -> {
                navigateToUrl(attachment.url)
            }
            is AttachmentUiModel.Video -> {
                attachment.hls?.let { navigateToVideoScreen(it, attachment.url, attachment.name) } ?: return
            }
        }
    }

    /**
     * The URL is parsed as is and handed to startActivityOrInform as a view intent.
     */
    private fun navigateToUrl(url: String) {
        val browseIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivityOrInform(browseIntent)
    }

    private fun navigateToFullscreenImageScreen(image: AttachmentUiModel.Image) {
        startActivity(FullscreenImageActivity.getStartIntent(this, image.url, image.name, MessageModel.Type.NEWS))
    }

    /**
     * Null image names are turned into empty strings, so the two lists line up index by index with
     * the URLs.
     */
    private fun navigateToSliderScreen(slider: AttachmentUiModel.Slider, imageIndex: Int) {
        val imageUrls = slider.attachments.map { it.url }
        val imageNames = slider.attachments.map { it.name.orEmpty() }
        navigateToSliderScreen(imageIndex, imageUrls, imageNames)
    }

    /**
     * Shared by slider taps and the NavigateToImagesScreen navigation from the view model.
     */
    private fun navigateToSliderScreen(imageIndex: Int, imageUrls: List<String>, imageNames: List<String?>) {
        startActivity(FullscreenImageActivity.getStartIntent(this, imageIndex, imageUrls, imageNames, MessageModel.Type.NEWS))
    }

    private fun navigateToVideoScreen(hlsUrl: String, fileUrl: String?, fileName: String?) {
        startActivity(VideoActivity.getStartIntentForHls(this, hlsUrl, fileUrl, fileName))
    }

    private fun navigateToUserScreen(authorEid: String) {
        startActivity(UserActivity.getStartIntent(this, networkEid, authorEid))
    }

    /**
     * The screen's own item eid is used, together with the reader count from the loaded model.
     */
    private fun navigateToReadersScreen(newsItem: NewsTileUiModel) {
        startActivity(UserListActivity.getReadersIntent(this, newsItemEid, newsItem.readersCount))
    }

    private fun navigateToAcknowledgersScreen(newsTileUiModel: NewsTileUiModel) {
        startActivity(UserListActivity.getAcknowledgersIntent(this, newsItemEid, newsTileUiModel.numAcknowledged))
    }

    /**
     * The reactions screen gets the six per-type counts in the order ReactionsCount takes them:
     * like, love, celebrate, laugh, surprised, sad.
     */
    private fun navigateToLikersScreen(reactable: Reactable) {
        startActivity(
            ReactionsActivity.getReactionsIntent(
                this, networkEid, reactable.eid, reactionsCount = ReactionsActivity.ReactionsCount(
                    reactable.reactions.likeCount, reactable.reactions.loveCount,
                    reactable.reactions.celebrateCount,  reactable.reactions.laughCount,
                    reactable.reactions.surprisedCount, reactable.reactions.sadCount
                ),
                "News"
            )
        )
    }

    /**
     * The cast is non-null, so this throws if the composer fragment is not in its container.
     * onCreate adds it on first creation and the fragment manager restores it afterwards.
     */
    private fun focusInputOnComposeComment() {
        (supportFragmentManager.findFragmentById(R.id.composeCommentContainer) as ComposeCommentFragment)
            .showKeyboard()
    }

    /**
     * The logged State property is always the PUBLISHED status string.
     */
    private fun logNewsDeleteEvent() {
        analyticsWrapper.logEvent(
            Event.SimpleEvent(
                eventName = "Delete a news article",
                eventProperties = mapOf("State" to MessageResponse.Status.PUBLISHED.toString())
            )
        )
    }

    companion object {
        /**
         * Used both as the intent extra key and as the saved-state key, so onCreate can read it
         * from either source.
         */
        private const val TRANSLATE_MESSAGE = "TRANSLATE_MESSAGE"

        private val TAG = NewsDetailActivity::class.java.simpleName

        /**
         * JvmOverloads lets Java callers leave out translateMessage. The extras written here are
         * exactly the ones onCreate reads, and both NETWORK_EID and MESSAGE_EID are required
         * there.
         */
        @JvmStatic
        @JvmOverloads
        fun getIntent(context: Context, networkId: String, newsItemEid: String, isComposeComment: Boolean, translateMessage: Boolean? = false) =
            Intent(context, NewsDetailActivity::class.java)
                .putExtra("COMPOSE_COMMENT", isComposeComment)
                .putExtra("NETWORK_EID", networkId)
                .putExtra("MESSAGE_EID", newsItemEid)
                .putExtra(TRANSLATE_MESSAGE, translateMessage)
    }
}
