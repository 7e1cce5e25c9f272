/*
 * Shows one update or app update in detail, with its comments list and a comment compose box
 * underneath, for the network and message ids passed in the start intent. onCreate reads the
 * extras, builds a renderer for each part of the binding's views, gets UpdateDetailViewModel and
 * registers this activity as the Observer of UpdateState. Each state that reaches onChanged goes
 * through a fixed sequence of renderers, and then its navigation, snackbar and error values are
 * acted on. User actions such as reactions, option-sheet choices, attachment taps and translation
 * toggles call back into the view model, which emits new state. The isTranslatingMessage flag is
 * read from the intent or saved state, changed by renderer callbacks and option choices, and saved
 * again on recreation.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.google.android.material.color.MaterialColors
import com.vallelix.controller.adapter.delegates.renderers.AttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.AuthorAvatarRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.PinnerRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.controller.adapter.delegates.renderers.SeeTranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.controller.adapter.delegates.renderers.TranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.sendAnalyticsForCheckReactorsUpdate
import com.vallelix.extensions.sendAnalyticsForReaction
import com.vallelix.extensions.sendAnalyticsForSeeReactions
import com.vallelix.extensions.sendEventWithContentType
import com.vallelix.extensions.sendOpenImageEvent
import com.vallelix.extensions.sendSwipeImageEvent
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.extensions.makeSnackbar
import com.vallelix.feature.compose.message.ComposeMessageActivity
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.filepreview.AttachmentFileOptionsFragment
import com.vallelix.feature.filepreview.FilePreviewActivity
import com.vallelix.feature.options.message.MessageOptionsFragment
import com.vallelix.feature.reactions.ReactionsActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.models.AppUpdateTileUiModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.HasOptions
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.Reactable
import com.vallelix.ui.models.UpdateTileUiModel
import com.vallelix.ui.navigation.CloseScreen
import com.vallelix.ui.navigation.NavigateToEdit
import com.vallelix.ui.navigation.NavigateToFilePreview
import com.vallelix.ui.navigation.NavigateToUserFailed
import com.vallelix.ui.navigation.toIntent
import com.vallelix.ui.view.reactions.ReactionButton
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.DateUtil
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed
import com.vallelix.viewmodel.update.UpdateDetailViewModel
import com.vallelix.viewmodel.update.UpdateState

import dagger.android.AndroidInjection

import io.noties.markwon.Markwon

import java.util.ArrayList

import javax.inject.Inject

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityUpdateDetailBinding

class UpdateDetailActivity : AppCompatActivity(), MessageOptionsFragment.ActionsListener, Observer<UpdateState> {

    companion object {

        private val TAG = UpdateDetailActivity::class.java.simpleName
        /**
         * One key serves as both the intent extra and the saved-instance key, so onCreate reads
         * the same name from either source.
         */
        private const val TRANSLATE_MESSAGE = "TRANSLATE_MESSAGE"

        @JvmStatic
        @JvmOverloads
        fun getStartIntent(context: Context, networkEid: String, updateEid: String, composeComment: Boolean, translate: Boolean? = false): Intent {
            return Intent(context, UpdateDetailActivity::class.java)
                .putExtra("COMPOSE_COMMENT", composeComment)
                .putExtra("NETWORK_EID", networkEid)
                .putExtra("MESSAGE_EID", updateEid)
                .putExtra(TRANSLATE_MESSAGE, translate)
        }
    }

    /**
     * Used once in setupUpdateDetail to obtain the activity-scoped UpdateDetailViewModel.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var stringProvider: StringProvider

    @Inject
    lateinit var dateUtil: DateUtil

    @Inject
    lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo

    @Inject
    lateinit var analytics: AnalyticsWrapper

    @Inject
    lateinit var markwon: Markwon

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    /**
     * Assigned first thing after super.onCreate, and the computed view getters below read through
     * it, so none of them may be used before that point.
     */
    private lateinit var binding: ActivityUpdateDetailBinding

    private lateinit var viewModel: UpdateDetailViewModel

    /**
     * Each renderer pair has one instance for regular updates and one for app updates, and both
     * draw into the same header views; onChanged runs only the ones whose model is present in the
     * state.
     */
    private lateinit var updateAvatarRenderer: UserAuthorAvatarRenderer<UpdateTileUiModel>
    private lateinit var appUpdateAvatarRenderer: AuthorAvatarRenderer<AppUpdateTileUiModel>

    private lateinit var updateHeaderRenderer: TileHeaderRenderer<UpdateTileUiModel>
    private lateinit var appUpdateHeaderRenderer: TileHeaderRenderer<AppUpdateTileUiModel>
    private lateinit var interactionRenderer: InteractionRenderer
    private lateinit var restrictionRenderer: RestrictionRenderer
    private lateinit var timestampRenderer: TimestampRenderer
    private lateinit var bodyRenderer: BodyRenderer

    private lateinit var pinnerRenderer: PinnerRenderer
    private lateinit var seeTranslationRenderer: SeeTranslationRenderer
    private lateinit var translationRenderer: TranslationRenderer

    private lateinit var attachmentRenderer: AttachmentRenderer

    /**
     * Both come from the intent in onCreate and are passed to almost every view model call and
     * navigation intent.
     */
    private lateinit var networkEid: String
    private lateinit var updateEid: String

    /**
     * These getters look the view up through binding on every access instead of caching it.
     */
    private val commentButton: LinearLayout
        get() = binding.messageUpdateView.messageFooterView.containerCommentButton
    private val btnReaction: ReactionButton
        get() = binding.messageUpdateView.messageFooterView.btnReaction
    private val txtCommentCount: TextView
        get() = binding.messageUpdateView.messageFooterView.txtCommentCount
    private val txtReactionsCount: TextView
        get() = binding.messageUpdateView.messageCountersView.txtReactionsCount
    private val viewReactionsClick: ConstraintLayout
        get() = binding.messageUpdateView.messageCountersView.containerReactions
    private val seeTranslationLayout: LinearLayout
        get() = binding.messageUpdateView.seeTranslationView.root
    private val seeOriginalLayout
        get() = binding.messageUpdateView.messageTranslationView.seeOriginalLayout.root

    /**
     * Stays null until onCreateOptionsMenu runs. onChanged may run before that, so the wanted
     * visibility is also kept in isOptionsMenuVisible and applied when the menu is created.
     */
    private var optionsMenuItem: MenuItem? = null

    /**
     * Used only when the compose fragment is first created, as its NewComment argument.
     */
    private var isForcingComposeComment = false
    private var isOptionsMenuVisible = false
    /**
     * Set by the see-translation callback and the TRANSLATE option, cleared by the show-original
     * callback and REMOVE_TRANSLATION, passed to loadUpdate on refresh and saved in
     * onSaveInstanceState.
     */
    private var isTranslatingMessage = false
    /**
     * Read once in onCreate, before initRenderers, because both translation renderers receive it
     * at construction.
     */
    private var translationVisibilityEnabled = false

    /**
     * Rebuilt on every state. While it is null, navigateToAuthor does nothing and
     * onOptionsItemSelected returns false.
     */
    private var updateWrapper: UpdateTileUiModelWrapper? = null
    /**
     * Holds only the regular update. It stays null for app updates, so the reaction analytics and
     * the reactors-screen click do nothing in that case.
     */
    private var update: UpdateTileUiModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so every injected field is set before anything
        // below reads it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        binding = ActivityUpdateDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This must come before setupUpdateDetail, which passes the flag into the renderers.
        translationVisibilityEnabled = featureToggleRepositoryCo.getCombinedTogglesBlocking().isTranslationVisibilityEnabled
        initToolbar()
        // The !! throws if the extra is missing. getStartIntent always sets it.
        networkEid = intent.getStringExtra("NETWORK_EID")!!
        updateEid = intent.getStringExtra("MESSAGE_EID")!!
        isForcingComposeComment = intent.getBooleanExtra("COMPOSE_COMMENT", false)
        // getBoolean returns false for a missing key, so the intent extra is used only when there
        // is no saved state. After recreation, a translation toggled during the session wins over
        // the launch value.
        isTranslatingMessage = savedInstanceState?.getBoolean(TRANSLATE_MESSAGE)
            ?: intent.getBooleanExtra(TRANSLATE_MESSAGE, false)

        // This needs networkEid, updateEid and isTranslatingMessage already assigned above.
        setupUpdateDetail()

        // After recreation the fragment manager has already restored the comments fragment.
        // Reusing that instance makes the refresh listener call the fragment that is actually
        // attached.
        val commentsListFragment = supportFragmentManager.findFragmentById(R.id.commentsListContainer)
                as CommentsListFragment? ?: CommentsListFragment.newInstance(networkEid, updateEid)
        // Pull-to-refresh reloads the update with the current translation flag and also refreshes
        // the comments list.
        binding.updateDetailSwipeRefreshLayout.setOnRefreshListener { viewModel.loadUpdate(networkEid, updateEid, isTranslatingMessage); commentsListFragment.onRefresh() }

        // Fragments are added only on first creation, because restored ones are still present
        // after recreation. commitNow attaches them synchronously, so findFragmentById in
        // focusInputOnComposeComment can find the compose fragment straight away.
        if (savedInstanceState == null) {
            val composeFragment = ComposeCommentFragment.newInstance(ComposeCommentFragment.Arguments.NewComment(networkEid, updateEid, isForcingComposeComment, true))
            supportFragmentManager.beginTransaction()
                .add(R.id.commentsListContainer, commentsListFragment)
                .add(R.id.composeCommentContainer, composeFragment)
                .commitNow()
        }
    }

    /**
     * Renderers are built before observing, because onChanged calls them and their lateinit fields
     * would throw if state arrived first. Their lambdas read viewModel only when invoked, so it
     * can be assigned afterwards.
     */
    private fun setupUpdateDetail() {
        initRenderers()

        viewModel = ViewModelProvider(this, viewModelFactory).get(UpdateDetailViewModel::class.java)
        viewModel.observeUiState(this, this)
        viewModel.loadUpdate(networkEid, updateEid, isTranslatingMessage)
        // When starting or restoring in translated mode, the translation is requested in addition
        // to the normal load.
        if (isTranslatingMessage) {
            viewModel.translate(networkEid, updateEid)
        }

        // LinkMovementMethod makes clickable spans in the header text respond to taps, such as the
        // author and recipients links.
        val headerTextView = binding.messageUpdateView.messageHeaderView.messageHeaderTextView
        headerTextView.setLinkTextColor(NetworkColors.getInstance().getDefaultPrimaryTextColor())
        headerTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Builds every renderer over the binding's sub-views and wires its callbacks to view model
     * calls, navigation and analytics. Footer and reaction-button listeners are attached here
     * once.
     */
    private fun initRenderers() {
        val updateView = binding.messageUpdateView

        val messageFooterView = updateView.messageFooterView
        val footerLayout = messageFooterView.messageFooterLinearLayout

        footerLayout.setBackgroundColor(MaterialColors.getColor(this, R.attr.colorNeutralWhite, Color.WHITE))
        // A click on the header's text link asks the view model to open the recipients of this
        // update, not of any other message.
        updateHeaderRenderer = TileHeaderRenderer(
            headerView = updateView.messageHeaderView.messageHeaderTextView,
            onAuthorClicked = ::navigateToUserScreen,
            onTextLinkClicked = { viewModel.openRecipients(networkEid, updateEid) }
        )
        appUpdateHeaderRenderer = TileHeaderRenderer(
            headerView = updateView.messageHeaderView.messageHeaderTextView,
            onAuthorClicked = ::navigateToUserScreen,
            onTextLinkClicked = { viewModel.openRecipients(networkEid, updateEid) }
        )
        updateAvatarRenderer = UserAuthorAvatarRenderer(
            contentContainer = updateView.updateContainerLayout,
            avatarImageView = updateView.messageHeaderView.messageAvatarImageView,
            authorNameView = updateView.messageHeaderView.messageHeaderTextView
        )
        appUpdateAvatarRenderer = AuthorAvatarRenderer(
            layout = updateView.updateContainerLayout,
            messageAvatarImageView = updateView.messageHeaderView.messageAvatarImageView,
            messageHeaderTextView = updateView.messageHeaderView.messageHeaderTextView
        )
        // No share counter is wired on this screen. Forwards go to the counters' extra-info view.
        interactionRenderer = InteractionRenderer(
            interactionContainer = updateView.messageFooterView.messageFooterLinearLayout,
            likeButton = btnReaction,
            reactionsCountView = txtReactionsCount,
            commentsCountView = txtCommentCount,
            sharesCountView = null,
            forwardsCountView = updateView.messageCountersView.txtExtraInfo,
            countersLayout = updateView.messageCountersView.countersLinearLayout,
            reactionsContainer = updateView.messageCountersView.containerReactions
        )
        restrictionRenderer = RestrictionRenderer(
            footerContainer = updateView.messageFooterView.messageFooterLinearLayout,
            messageFooterLockedLayout = updateView.messageFooterLockedView.messageFooterLockedLayout,
            messageFooterLockedText = updateView.messageFooterLockedView.messageFooterLockedText,
            stringProvider = stringProvider
        )
        timestampRenderer = TimestampRenderer(
            timestampView = updateView.messageHeaderView.messageTimestampTextView,
            isEditedTextView = updateView.messageHeaderView.isEditedTextView,
            isEditedDividerTextView = updateView.messageHeaderView.isEditedDividerTextView,
            lockedIndicator = updateView.messageHeaderView.messageTimestampImageView,
            isEndedDividerTextView = updateView.messageHeaderView.isEndedDividerTextView,
            isEndedTextView = updateView.messageHeaderView.isEndedTextView,
            dateUtil = dateUtil
        )
        bodyRenderer = BodyRenderer(
            messageBody = updateView.messageBodyView.messageBodyText,
            readMore = updateView.messageReadMoreView.messageReadMoreText,
            onUserClick = ::navigateToUserScreen,
            onUrlClick = { url -> viewModel.handleUrlClick(url) },
            markwon = markwon
        )

        // The callback sets the flag before asking for the translation, so a refresh or recreation
        // in between keeps translated mode.
        seeTranslationRenderer = SeeTranslationRenderer(seeTranslationLayout, { message ->
            isTranslatingMessage = true
            viewModel.translate(networkEid, message.eid)
            analytics.sendEventWithContentType("Translate content", "Update")
        }, translationVisibilityEnabled)

        val translationView = updateView.messageTranslationView
        val translationBody = translationView.bodyInclude
        // Receives both the original body view and the translation views, along with both
        // translation toggle layouts. Its callback clears the flag and removes the translation.
        translationRenderer = TranslationRenderer(
            translationView.translationLayout,
            updateView.messageBodyView.messageBodyText,
            translationBody.translationBodyHtmlTextView,
            translationBody.translationTitleTextView,
            seeTranslationLayout,
            seeOriginalLayout,
            { message ->
                isTranslatingMessage = false
                viewModel.removeTranslation(message.eid)
                analytics.sendEventWithContentType("Show original content", "Update")
            },
            translationVisibilityEnabled
        )

        // Low-data mode is read once here, so a change to it during the session is not picked up
        // by this renderer.
        attachmentRenderer = AttachmentRenderer(
            layout = updateView.updateContainerLayout,
            messageEmbedLayout = updateView.messageEmbedView.messageEmbedLayout,
            shouldDisplaySmallImage = false,
            attachmentClickListener = ::handleAttachmentClick,
            sliderAttachmentClickListener = { slider, position -> navigateToSliderScreen(slider, position); analytics.sendOpenImageEvent(MessageModel.Type.UPDATE) },
            attachmentOptionsClickListener = ::handleAttachmentOptionClick,
            sliderSwipeListener = { analytics.sendSwipeImageEvent(MessageModel.Type.UPDATE) },
            isLowDataModeEnabled = sharedStorageUtils.isLowDataModeEnabled
        )

        // The reaction always goes to the view model. Analytics is sent only when a regular update
        // is loaded.
        btnReaction.setReactionsClickListener { reactionType, isChecked ->
            changeReaction(reactionType, isChecked)
            update?.let { analytics.sendAnalyticsForReaction(it, isChecked, reactionType, "Update") }
        }
        btnReaction.setReactionsPopupListener { analytics.sendAnalyticsForSeeReactions("Update") }
        // The reactors screen opens only for a regular update, using its current reaction counts.
        viewReactionsClick.setOnClickListener { update?.let { navigateToLikersScreen(it); analytics.sendAnalyticsForCheckReactorsUpdate() } }
        commentButton.setOnClickListener { focusInputOnComposeComment() }

        updateView.messageHeaderView.messageAvatarImageView.setOnClickListener { navigateToAuthor() }

        pinnerRenderer = PinnerRenderer(
            pinContainer = updateView.viewPinnerInfo.pinInfoContainer,
            pinnerNameView = updateView.viewPinnerInfo.pinnerNameTextView,
            pinIconView = updateView.viewPinnerInfo.pinMoreIcon,
        ).also {
            // The pin info on this screen never shows the more icon.
            it.isMoreIconVisible(false)
        }
    }

    /**
     * Called after translationRenderer on every render, so these two visibilities are set last.
     * The indicator icon shows only when the visibility toggle is off, and see-original shows only
     * when it is on.
     */
    private fun renderTranslationIndicatorIconForBackwardSupport() {
        val messageTranslationView = binding.messageUpdateView.messageTranslationView
        messageTranslationView.translationIndicatorImageView.root.isGone = translationVisibilityEnabled
        messageTranslationView.seeOriginalLayout.root.isVisible = translationVisibilityEnabled
    }

    /**
     * Always targets updateEid, whichever model the reaction button belongs to.
     */
    private fun changeReaction(type: ReactableModel.ReactionType, isChecked: Boolean) {
        viewModel.changeReaction(networkEid, updateEid, isChecked, type)
    }

    /**
     * A regular update is tried first. The elvis fallback to the app update's author runs when
     * there is no regular update, or when its author eid is null, because the inner let then
     * yields null.
     */
    private fun navigateToAuthor() {
        updateWrapper?.update?.let {
            if (it.authorState != AuthorState.ANONYMIZED) {
                it.authorEid?.let { eid -> navigateToUserScreen(eid) }
            } else {
                Toast.makeText(this, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_SHORT).show()
                // Returns from navigateToAuthor so that the app-update fallback is skipped after
                // the toast.
                return
            }
        }
            ?: updateWrapper?.appUpdate?.let {
                it.authorEid?.let { eid -> navigateToAppScreen(eid) }
            }
    }

    /**
     * Home-as-up makes the toolbar's back arrow arrive in onOptionsItemSelected as
     * android.R.id.home.
     */
    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setTitle(getString(R.string.NAVIGATION_UPDATE_TITLE))

        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)
    }

    /**
     * Whichever model is non-null gets rendered. If both are present, both draw into the same
     * views and the app update renders last.
     */
    override fun onChanged(uiState: UpdateState) {
        binding.updateDetailSwipeRefreshLayout.isRefreshing = uiState.isLoading

        updateWrapper = UpdateTileUiModelWrapper(uiState.update, uiState.appUpdate)
        update = uiState.update
        uiState.update?.let(::renderUpdate)
        uiState.appUpdate?.let(::renderAppUpdate)

        // The menu is hidden when hasOptions is null (no model, or a model without HasOptions) or
        // false.
        optionsMenuItem?.setVisible(updateWrapper?.hasOptions == true)
        isOptionsMenuVisible = updateWrapper?.hasOptions == true

        // Each one-shot value is read with get(uiState) and acted on only when it is non-null.
        // Navigation types not listed here are turned into intents by toIntent.
        uiState.navigateTo.get(uiState)?.let { nav ->
            when (nav) {
                is CloseScreen -> finish()
                is NavigateToEdit -> navigateToEditor(nav)
                is NavigateToUserFailed -> if (nav.reasonNavigateFailed is ReasonNavigateFailed.UserAnonymized) {
                    Toast.makeText(this, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_LONG).show()
                }
                is NavigateToFilePreview -> startActivity(
                    FilePreviewActivity.getStartIntent(
                        this,
                        nav.fileUrl,
                        nav.fileName,
                        nav.mimeType,
                        nav.networkEid
                    )
                )
                else -> nav.toIntent(this, networkEid)?.let { startActivityOrInform(it) }
            }
        }

        uiState.showSnackbar.get(uiState)?.let { makeSnackbar(it, Toast.LENGTH_SHORT).show() }
        uiState.error.get(uiState)?.let { ErrorHandler.handleError(this, it) }
    }

    /**
     * Takes the first emitted toggles inside lifecycleScope, so the launch is dropped if the
     * activity is destroyed before they arrive.
     */
    private fun navigateToEditor(nav: NavigateToEdit) {
        lifecycleScope.launch {
            val composeFlags = featureToggleRepositoryCo.getCombinedTogglesFlow().first()
            startActivity(ComposeMessageActivity.editUpdateIntent(this@UpdateDetailActivity, networkEid, nav.messageEid, composeFlags.timelineFormattingMobileEditor))
        }
    }

    /**
     * The body is rendered from a copy with renderNotification set to false. Of the two render
     * methods, only this one renders the pinner.
     */
    private fun renderUpdate(uiModel: UpdateTileUiModel) {
        updateHeaderRenderer.render(uiModel)
        interactionRenderer.render(uiModel.interactions)
        restrictionRenderer.render(uiModel)
        timestampRenderer.render(uiModel)
        bodyRenderer.render(uiModel.copyWithoutNotification())
        seeTranslationRenderer.render(uiModel)
        translationRenderer.render(uiModel)
        renderTranslationIndicatorIconForBackwardSupport()
        updateAvatarRenderer.render(uiModel)
        attachmentRenderer.render(uiModel)
        pinnerRenderer.render(uiModel)
    }

    /**
     * Follows the same order as renderUpdate, but uses the app-update header and avatar renderers
     * and has no pinner step.
     */
    private fun renderAppUpdate(uiModel: AppUpdateTileUiModel) {
        appUpdateHeaderRenderer.render(uiModel)
        interactionRenderer.render(uiModel.interactions)
        restrictionRenderer.render(uiModel)
        timestampRenderer.render(uiModel)
        bodyRenderer.render(uiModel.copy(body = uiModel.body.copy(renderNotification = false)))
        seeTranslationRenderer.render(uiModel)
        translationRenderer.render(uiModel)
        renderTranslationIndicatorIconForBackwardSupport()
        appUpdateAvatarRenderer.render(uiModel)
        attachmentRenderer.render(uiModel)
    }

    /**
     * All three guards run before the when, so they need a loaded model that is a Message with a
     * non-null type value, which MessageOptionsFragment.newInstance takes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val options = updateWrapper ?: return false
        val optionsType = options.type ?: return false
        val type = optionsType.type ?: return false

        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_options -> {
                val optionsTypeList = if (isTranslatingMessage) {
                    emptyList()
                } else {
                    listOf(OptionType.REMOVE_TRANSLATION)
                }

                val optionsFragment = MessageOptionsFragment.newInstance(updateEid, type, optionsTypeList)
                // With this activity as listener, the user's choice in the sheet comes back
                // through applyMessageAction.
                optionsFragment.setListener(this)
                optionsFragment.show(supportFragmentManager, MessageOptionsFragment.TAG)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Applies the visibility that onChanged may already have decided before the menu existed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.update_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        optionsMenuItem = menu.findItem(R.id.action_options)
        optionsMenuItem?.isVisible = isOptionsMenuVisible
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * This value is read back in onCreate, where it takes precedence over the intent extra.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(TRANSLATE_MESSAGE, isTranslatingMessage)
    }

    /**
     * Maps each chosen option to one view model call, using the eid from the action data rather
     * than updateEid. The user-level report and block options do nothing when authorEid is null,
     * and any option not handled here is logged as a warning.
     */
    override fun applyMessageAction(actionData: MessageOptionsFragment.ActionsListener.ActionData) {
        val actionType = actionData.optionType
        val eid = actionData.messageEid
        val authorEid = actionData.authorEid
        val messageType = MessageModel.Type.fromLegacy(actionData.messageType)

        when (actionType) {
            OptionType.DELETE -> viewModel.delete(networkEid, eid, messageType)
            OptionType.COMMENTABLE, OptionType.COMMENTABLE_REACTABLE -> viewModel.changeCommentable(networkEid, eid, true)
            OptionType.NOT_COMMENTABLE, OptionType.NOT_COMMENTABLE_REACTABLE -> viewModel.changeCommentable(networkEid, eid, false)
            OptionType.REACTABLE -> viewModel.changeReactable(networkEid, eid, true)
            OptionType.NOT_REACTABLE -> viewModel.changeReactable(networkEid, eid, false)
            OptionType.UNLOCK -> viewModel.changeLocked(networkEid, eid, messageType, false)
            OptionType.LOCK -> viewModel.changeLocked(networkEid, eid, messageType, true)
            OptionType.EDIT -> viewModel.openEditMessage(eid, messageType)
            OptionType.EDIT_HISTORY -> startActivity(EditHistoryActivity.getIntent(this, networkEid, eid))
            OptionType.PIN -> viewModel.pin(networkEid, eid, actionData.chosenDate, messageType)
            OptionType.UNPIN -> viewModel.unpin(networkEid, eid)
            // The flag changes together with each request, so refresh and saved state match what
            // is shown.
            OptionType.TRANSLATE -> { isTranslatingMessage = true; viewModel.translate(networkEid, eid) }
            OptionType.REMOVE_TRANSLATION -> { isTranslatingMessage = false; viewModel.removeTranslation(eid) }
            OptionType.REPORT_MESSAGE -> viewModel.reportMessage(networkEid, eid)
            OptionType.REPORT_USER -> authorEid?.let { viewModel.reportUser(networkEid, it) }
            OptionType.BLOCK_MESSAGE -> viewModel.blockMessage(networkEid, eid)
            OptionType.BLOCK_USER -> authorEid?.let { viewModel.blockUser(networkEid, it) }
            OptionType.NOTIFICATIONS_OFF -> viewModel.changeSubscribed(networkEid, eid, false)
            OptionType.NOTIFICATIONS_ON -> viewModel.changeSubscribed(networkEid, eid, true)
            else -> Logger.reportWarning(TAG, "not implemented: $actionType")
        }
    }

    /**
     * Keeps the rest of the model unchanged and sets only the body's renderNotification to false.
     */
    private fun UpdateTileUiModel.copyWithoutNotification(): UpdateTileUiModel {
        return copy(
            body = body.copy(renderNotification = false)
        )
    }

    /**
     * A file downloads only if storage permission is already granted by ensureStoragePermission. A
     * video opens only when it has an HLS source. A URL goes to an ACTION_VIEW intent through
     * startActivityOrInform. Slider taps arrive through the slider listener instead.
     */
    private fun handleAttachmentClick(attachmentUiModel: AttachmentUiModel) {
        when (attachmentUiModel) {
            is AttachmentUiModel.File -> if (PermissionUtil.ensureStoragePermission(this)) {
                viewModel.downloadFile(networkEid, attachmentUiModel)
            }
            is AttachmentUiModel.Image -> {
                val type = MessageModel.Type.UPDATE
                startActivity(FullscreenImageActivity.getStartIntent(this, attachmentUiModel.url, attachmentUiModel.name, type))
                analytics.sendOpenImageEvent(type)
            }
            is AttachmentUiModel.Video -> attachmentUiModel.hls?.let { startActivity(VideoActivity.getStartIntentForHls(this, it, attachmentUiModel.url, attachmentUiModel.name)) }
            is AttachmentUiModel.Url -> startActivityOrInform(Intent(Intent.ACTION_VIEW, Uri.parse(attachmentUiModel.url)))
            is AttachmentUiModel.Slider -> Unit
        }
    }

    /**
     * The options sheet opens only for a non-null, non-empty file URL.
     */
    private fun handleAttachmentOptionClick(file: AttachmentUiModel.File) {
        file.fileUrl?.takeIf { it.isNotEmpty() }?.let {
            AttachmentFileOptionsFragment.newInstance(file.fileName, it, file.mimeType)
                .show(supportFragmentManager, AttachmentFileOptionsFragment.TAG)
        }
    }

    /**
     * Builds two parallel lists in attachment order, so urls[i] and names[i] describe the same
     * image. For example, a slider with three images gives two three-element lists, and position
     * is passed on as given.
     */
    private fun navigateToSliderScreen(slider: AttachmentUiModel.Slider, position: Int) {
        val urls = slider.attachments.map { it.url }.toCollection(ArrayList())
        val names = slider.attachments.map { it.name }.toCollection(ArrayList())

        startActivity(FullscreenImageActivity.getStartIntent(this, position, urls, names, MessageModel.Type.UPDATE))
    }

    /**
     * Header and body renderers use this through a function reference, and it also serves as the
     * non-anonymized path in navigateToAuthor.
     */
    fun navigateToUserScreen(userEid: String) {
        startActivity(UserActivity.getStartIntent(this, networkEid, userEid))
    }

    /**
     * The six counts are copied from the reactable in the fixed order like, love, celebrate,
     * laugh, surprised, sad, which is the order ReactionsCount takes them.
     */
    private fun navigateToLikersScreen(reactable: Reactable) {
        val intent = ReactionsActivity.getReactionsIntent(
                this,
                networkEid,
                reactable.eid,
                ReactionsActivity.ReactionsCount(
                        reactable.reactions.likeCount,
                        reactable.reactions.loveCount,
                        reactable.reactions.celebrateCount,
                        reactable.reactions.laughCount,
                        reactable.reactions.surprisedCount,
                        reactable.reactions.sadCount
                ),
                "Update",
        )
        startActivity(intent)
    }

    private fun navigateToAppScreen(appEid: String) {
    }

    /**
     * The non-null cast throws if the compose fragment is absent. onCreate adds it on first
     * creation, and the fragment manager restores it afterwards.
     */
    private fun focusInputOnComposeComment() {
        val composeCommentFragment = supportFragmentManager.findFragmentById(R.id.composeCommentContainer) as ComposeCommentFragment
        composeCommentFragment.showKeyboard()
    }
}

/**
 * Pairs the two possible models from one state. Both properties look at update first and fall back
 * to appUpdate.
 */
private class UpdateTileUiModelWrapper(
    val update: UpdateTileUiModel?,
    val appUpdate: AppUpdateTileUiModel?,
) {

    /**
     * For example, update null and an appUpdate implementing HasOptions with hasOptions true gives
     * true. Both null gives null.
     */
    val hasOptions: Boolean?
        get() = when (val nonNullUpdate = update ?: appUpdate) {
            is HasOptions -> nonNullUpdate.hasOptions
            else -> null
        }

    /**
     * Null when no model is present or the chosen model is not a Message. onOptionsItemSelected
     * then returns false.
     */
    val type: MessageModel.Type?
        get() = when (val nonNullUpdate = update ?: appUpdate) {
            is Message -> nonNullUpdate.type
            else -> null
        }
}
