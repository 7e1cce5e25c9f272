/*
 * Hosts the text box used to compose a comment, a reply to a comment or a private chat message,
 * and forwards every edit, attachment and send to ComposeMessageViewModel. The Arguments variant
 * picks the message type, recipient id and recipient type that are passed to the view model, and
 * it can be set at creation or after the view exists. Each ComposeState the view model emits is
 * drawn by onChanged, which also runs its one-off events such as errors, resize prompts and
 * successful sends. A draft is keyed by messageEid, which survives recreation through the saved
 * state and is replaced with a fresh id after each send. Camera, file and GIF results come back
 * through request codes or callbacks and are uploaded against the current messageEid.
 */
package com.vallelix.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.HorizontalComposeAttachmentSmallDelegate
import com.vallelix.controller.adapter.delegates.UserAdapterDelegate
import com.vallelix.controller.adapter.delegates.renderers.uploads.ResizeImageLoadingRenderer
import com.vallelix.controller.message.MentionSpan
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.sendImageResizingEvent
import com.vallelix.extensions.ViewUtils
import com.vallelix.feature.compose.message.ComposeAttachmentUiModel.AttachmentType
import com.vallelix.feature.compose.message.ComposeMessageViewModel
import com.vallelix.feature.compose.message.ComposeState
import com.vallelix.feature.compose.message.ComposeState.Status.CAN_SEND
import com.vallelix.feature.compose.message.ComposeState.Status.SENDING
import com.vallelix.feature.compose.message.ComposeState.Status.SENDING_SUCCEED
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.giphy.GiphyResult
import com.vallelix.feature.giphy.launchGiphySelection
import com.vallelix.module.data.model.domain.MessageModel.Type
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.fragments.ComposeCommentFragment.Arguments.NewComment
import com.vallelix.ui.fragments.ComposeCommentFragment.Arguments.OneOnOneChat
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.DialogUtils
import com.vallelix.util.FileUtils
import com.vallelix.util.argumentOrNull
import com.vallelix.util.hideSoftKeyboard
import com.vallelix.util.showSoftKeyboard
import com.vallelix.util.unsafeLazy
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.UiUtils
import com.vallelix.util.files.visualMediaPickerLauncher
import com.vallelix.util.helper.CaptureImageIntentHolder
import com.vallelix.util.helper.SimpleTextWatcher
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.parcelize.Parcelize
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentComposeCommentBinding

class ComposeCommentFragment : Fragment(), Observer<ComposeState> {
    @Inject
    lateinit var viewModelProviderFactory: ViewModelProvider.Factory

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    @Inject
    lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo

    /**
     * Assigned in onViewCreated, so every method that uses it must run after the view has been
     * created.
     */
    private lateinit var viewModel: ComposeMessageViewModel
    /**
     * Id of the draft being composed, either restored from saved state or generated by
     * getNewCommentEid; initNewComment replaces it after each successful send.
     */
    private lateinit var messageEid: String

    private val mentionsAdapter by ViewLifecycleAwareDelegate { DelegatableAdapter() }
    private val filesAdapter by ViewLifecycleAwareDelegate { DelegatableAdapter() }
    private val userAdapterDelegate by ViewLifecycleAwareDelegate { UserAdapterDelegate() }

    /**
     * Picked images are passed on as URI strings with no resize choice, which leaves that decision
     * to the view model.
     */
    private val imagePickerLauncher by visualMediaPickerLauncher { imageUris ->
        uploadImages(imageUris.map { it.toString() })
    }

    /**
     * Holds the camera capture target; it is saved and restored with the instance state, so a
     * capture started before recreation can still be uploaded.
     */
    private val captureIntentHolder = CaptureImageIntentHolder()

    private var argumentData: Arguments? by argumentOrNull()

    /**
     * Each variant carries the shared networkEid plus the ids for one kind of conversation; the
     * getters below derive the message type and recipient from the variant.
     */
    sealed class Arguments(open val networkEid: String) : Parcelable {
        // isForcingCompose is a var so the fragment can clear it after opening the keyboard once.
        @Parcelize
        class NewComment(
            override val networkEid: String,
            val parentEid: String,
            var isForcingCompose: Boolean = false,
            val isMentioningEnabled: Boolean = false,
            val parentCommentEid: String? = null
        ) : Arguments(networkEid), Parcelable

        @Parcelize
        class OneOnOneNewChat(
            override val networkEid: String,
            val otherUserEid: String
        ) : Arguments(networkEid), Parcelable

        @Parcelize
        class OneOnOneChat(
            override val networkEid: String,
            val chatEid: String,
            val otherUserEid: String
        ) : Arguments(networkEid), Parcelable

        @Parcelize
        class GroupChat(
            override val networkEid: String,
            val chatEid: String
        ) : Arguments(networkEid), Parcelable
    }

    /**
     * NewComment gives a COMMENT message, and every chat variant gives PRIVATE.
     */
    private val messageType: String
        get() = (argumentData!! as? NewComment)?.let { Type.COMMENT.type } ?: Type.PRIVATE.type

    /**
     * Only NewComment stores this flag, so for chat variants it always reads false and setting it
     * has no effect.
     */
    private var isForcingCompose: Boolean
        get() = (argumentData!! as? NewComment)?.isForcingCompose ?: false
        set(value) {
            (argumentData!! as? NewComment)?.isForcingCompose = value
            // Assigns the same object again so the property delegate's setter runs with the
            // changed flag.
            this.argumentData = argumentData
        }

    private val networkEid: String
        get() = argumentData!!.networkEid

    /**
     * Example: OneOnOneNewChat gives otherUserEid with type USER, and after
     * upgradeToRealOneOnOneConversation the same chat gives chatEid with type CONVERSATION.
     */
    private val recipientEid: String
        get() = when (argumentData!!) {
            is NewComment -> (argumentData as NewComment).parentEid
            is Arguments.OneOnOneNewChat -> (argumentData as Arguments.OneOnOneNewChat).otherUserEid
            is Arguments.OneOnOneChat -> (argumentData as Arguments.OneOnOneChat).chatEid
            is Arguments.GroupChat -> (argumentData as Arguments.GroupChat).chatEid
        }

    private val recipientType: String
        get() = when (argumentData!!) {
            is NewComment -> RecipientModel.Type.MESSAGE
            is Arguments.OneOnOneNewChat -> RecipientModel.Type.USER
            is Arguments.OneOnOneChat, is Arguments.GroupChat -> RecipientModel.Type.CONVERSATION
        }.type

    /**
     * Only the two one-on-one variants have another user, so comments and group chats give null.
     */
    private val otherUserEid: String?
        get() = (argumentData!! as? Arguments.OneOnOneNewChat)?.otherUserEid
            ?: (argumentData as? Arguments.OneOnOneChat)?.otherUserEid

    private val parentCommentEid: String?
        get() = (argumentData!! as? NewComment)?.parentCommentEid

    // can be enabled only in NewComment
    private val isMentioningEnabled: Boolean
        get() = (argumentData!! as? NewComment)?.isMentioningEnabled ?: false

    /**
     * Lazy because resources are only reachable once the fragment is attached.
     */
    private val mentionsRowSize by unsafeLazy { resources.getDimensionPixelSize(R.dimen.row_item_of_compact_list_height) }

    private lateinit var resizeImageLoadingRenderer: ResizeImageLoadingRenderer

    private var isGiphyIntegrationEnabled: Boolean = false

    /**
     * Used by onCreateView to supply the root view.
     */
    private val binding: FragmentComposeCommentBinding by ViewBindingDelegate(FragmentComposeCommentBinding::inflate)

    /**
     * For a fragment whose arguments arrive after its view exists; runs init with no saved state.
     */
    fun setArgumentsAfterViewCreated(arguments: Arguments) {
        this.argumentData = arguments

        // Fails fast if the view has not been created yet
        requireView()
        init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle, so it is only active while the
        // fragment is started.
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    hideSoftKeyboard(requireActivity(), binding.commentContentEditText)
                    // Disabling the callback before re-dispatching back lets the next handler or
                    // the activity handle it instead of sending it back here.
                    this.isEnabled = false

                    activity?.onBackPressed()
                }
            }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?) = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection happens here, so injected fields are not available before onViewCreated.
        AndroidSupportInjection.inject(this)

        // A restored id keeps the same draft after recreation, while a new id starts an empty one.
        messageEid = savedInstanceState?.getString(STATE_MESSAGE_EID) ?: getNewCommentEid()
        viewModel = ViewModelProvider(this, viewModelProviderFactory).get(ComposeMessageViewModel::class.java)

        isGiphyIntegrationEnabled = featureToggleRepositoryCo.getCombinedTogglesBlocking().isGiphyIntegrationEnabled

        // Without arguments the UI setup waits for setArgumentsAfterViewCreated.
        argumentData?.let {
            init(savedInstanceState)
        }
    }

    private fun init(savedInstanceState: Bundle? = null) {
        // Every getter below dereferences argumentData with !!, so init needs it set.
        requireNotNull(argumentData)
        initAttachmentsUi()
        initAttachmentsPopupMenu()
        initMentionsUi()

        binding.commentSendImageButton.setOnClickListener {
            viewModel.sendMessage(networkEid, messageEid, binding.commentContentEditText.text, false)
        }
        binding.commentContentEditText.addTextChangedListener(bodyTextWatcher)

        val isDirectMessage = messageType == Type.PRIVATE.type
        val isReplyToComment = parentCommentEid != null

        binding.commentContentEditText.hint = getString(
            when {
                isDirectMessage -> R.string.PRIVATE_MESSAGE_COMPOSE_PLACEHOLDER
                isReplyToComment -> R.string.HINT_COMMENT_REPLIES_COMPOSER
                else -> R.string.PLACEHOLDER_WRITE_A_COMMENT
            }
        )

        // The view model is initialised with the current ids before this fragment starts observing
        // its state.
        initNewComment(messageEid)
        viewModel.observeUiState(viewLifecycleOwner, this)
        savedInstanceState?.let { captureIntentHolder.restoreState(it) }

        // The flag is cleared before the keyboard opens, and the setter writes it back to the
        // arguments, so a later init does not force the keyboard again.
        if (isForcingCompose) {
            isForcingCompose = false
            showKeyboard(300)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureIntentHolder.saveState(outState)
        outState.putString(STATE_MESSAGE_EID, messageEid)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed camera result clears the pending capture; other failed results are
        // ignored.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 301) {
                captureIntentHolder.clear()
            }

            return
        }

        when (requestCode) {
            301 -> {
                // The photo is uploaded from the file the capture intent was given, not from the
                // result intent.
                captureIntentHolder.destinationFile?.let { photoFile ->
                    Uri.fromFile(photoFile)?.toString()?.let { photoPath ->
                        viewModel.uploadFile(
                            messageEid,
                            photoPath,
                            "image",
                            Type.fromLegacy(messageType)
                        )
                    }
                }
            }

            401 -> {
                // A file result without data is ignored.
                val file = data?.data?.toString()

                if (file != null) {
                    viewModel.uploadFile(messageEid, file, "file", Type.fromLegacy(messageType))
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Continues a photo request that had to ask for camera permission first, starting the
        // capture only if the permission is now held.
        if (requestCode == 201) {
            if (PermissionUtil.hasCameraPermission(requireActivity())) {
                PermissionUtil.showMessagePermissionGranted()
                startActivityForResult(captureIntentHolder.createCaptureIntent(requireActivity()), 301)
            } else {
                PermissionUtil.showMessagePermissionDenied()
            }
        }
    }

    fun showKeyboard(delay: Long = 100) {
        showSoftKeyboard(binding.commentContentEditText, delay)
    }

    /**
     * Each event field is read through get(state), and only a non-null value starts its action.
     */
    override fun onChanged(state: ComposeState) {
        state.run {
            ViewUtils.setVisible(binding.composeCommentRotView, isShowUI)
            renderSendButton(state)
            renderUserSuggestions(state)
            renderAttachments(state)

            error.get(state)?.let {
                ErrorHandler.handleError(requireActivity(), it)
            }

            showImageResizeConfirmation.get(state)?.let { (imageUris, imageSize) ->
                showImageResizeConfirmation(imageUris, imageSize)
            }

            receivedRealConversationEid.get(state)?.let {
                upgradeToRealOneOnOneConversation(it)
            }

            openImages.get(state)?.let {
                navigateToFullScreenImageActivity(
                    imageUrls = it.imageUrls,
                    imageNames = it.imageNames,
                    selectedPosition = it.selectedItemPosition
                )
            }

            // initNewComment sets the new messageEid before the text is cleared, so the text
            // watcher reports the empty body under the new draft id.
            if (sendingSucceed.get(state) != null) {
                initNewComment(getNewCommentEid())
                binding.commentContentEditText.setText(null)

                // Comments close the keyboard after sending, while private messages keep it open
                // for the next message.
                if (messageType == Type.COMMENT.type) {
                    hideSoftKeyboard(requireActivity())
                }
            }
        }
    }

    /**
     * Both answers log the choice and then upload the same images with an explicit resize flag,
     * unlike the picker path, which passes null.
     */
    private fun showImageResizeConfirmation(imageUris: List<String>, imageSize: Int) {
        DialogUtils.showResizeImageConfirmationDialog(
            requireContext(),
            childFragmentManager,
            imageSize,
            imageUris.size,
            {
                sendImageResizingEvent(true)
                uploadImages(imageUris, resize = true)
            },
            {
                sendImageResizingEvent(false)
                uploadImages(imageUris, resize = false)
            }
        )
    }

    /**
     * Passes the recipient derived from the current arguments, so a chat upgraded to a real
     * conversation uses its chatEid from the next call on.
     */
    private fun initNewComment(messageEid: String) {
        this.messageEid = messageEid
        viewModel.init(
            networkEid,
            messageEid,
            Type.fromLegacy(messageType),
            recipientEid,
            RecipientModel.Type.fromString(recipientType),
            otherUserEid,
            showNotifySettings = false,
            isChatOnHome = false,
            isFileToCollectionClickable = false,
            parentCommentEid = parentCommentEid
        )
    }

    private fun getNewCommentEid(): String {
        // Example: at 5000 ms this returns "new_5000".
        return "new_" + System.currentTimeMillis()
    }

    private fun initAttachmentsPopupMenu() {
        // The GIF entry is offered only for comments, and only when the GIF toggle is on.
        val menuId = if (isGiphyIntegrationEnabled && argumentData is NewComment) {
            R.menu.menu_attachments_message_with_gif
        } else {
            R.menu.menu_attachments_message
        }

        UiUtils.createPopupMenu(requireActivity(), menuId, binding.commentAttachImageButton, menuCallBack)
    }

    private val menuCallBack = PopupMenu.OnMenuItemClickListener {
        when (it?.itemId) {
            // If the permission is missing, nothing starts here; the capture is started from
            // onRequestPermissionsResult when request code 201 returns with the permission held.
            R.id.action_take_photo -> if (PermissionUtil.ensureCameraPermission(requireActivity())) {
                startActivityForResult(captureIntentHolder.createCaptureIntent(requireActivity()), 301)
            }

            R.id.action_add_image ->
                imagePickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

            R.id.action_add_file ->
                startActivityForResult(FileUtils.createChooseFileIntentWithResult(requireActivity()), 401)

            // Only a successful pick is attached, while cancel and error leave the draft
            // unchanged.
            R.id.action_add_gif -> launchGiphySelection { result ->
                when (result) {
                    is GiphyResult.Success -> viewModel.giphySelected(messageEid, result.media, Type.fromLegacy(messageType))
                    is GiphyResult.Cancelled -> Unit
                    is GiphyResult.Error -> Unit
                }
            }

            else -> return@OnMenuItemClickListener false
        }

        return@OnMenuItemClickListener true
    }

    private fun initMentionsUi() {
        // The list size is set from renderUserSuggestions through its layout params, not from its
        // content.
        binding.commentMentionsListRecyclerView.setHasFixedSize(true)
        binding.commentMentionsListRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.commentMentionsListRecyclerView.isNestedScrollingEnabled = false
        mentionsAdapter.addDelegate(userAdapterDelegate)
        binding.commentMentionsListRecyclerView.adapter = mentionsAdapter
    }

    private fun initAttachmentsUi() {
        binding.commentsFilesRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // The first callback opens images only, so taps on files and GIFs do nothing; the second
        // removes the attachment and logs the removal.
        filesAdapter.addDelegate(
            HorizontalComposeAttachmentSmallDelegate(
                { attachment ->
                    if (attachment.type == AttachmentType.IMAGE) {
                        viewModel.imageClicked(messageEid, Type.fromLegacy(messageType), attachment)
                    }
                },
                { attachment ->
                    viewModel.deleteAttachment(networkEid, messageEid, attachment)
                    viewModel.sendImageRemovedEvent(attachment, Type.fromLegacy(messageType))
                }
            )
        )

        binding.commentsFilesRecyclerView.adapter = filesAdapter

        val shimmerSkeletonLayout = binding.resizeImageCommentLoadingView.shimmerSkeletonLayout
        // Created here because the shimmer view comes from the binding.
        resizeImageLoadingRenderer = ResizeImageLoadingRenderer(shimmerSkeletonLayout)
    }

    private fun renderSendButton(state: ComposeState) {
        // SENDING_SUCCEED also counts as sendable, so the button is enabled again right after a
        // send.
        val canSend = state.status == CAN_SEND || state.status == SENDING_SUCCEED
        binding.commentSendImageButton.isEnabled = canSend

        val iconColor = if (canSend) {
            NetworkColors.getInstance().toolbarBgColor
        } else {
            requireContext().getColorCompat(R.color.grey)
        }

        binding.commentSendImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)

        // While sending, the progress indicator takes the button's place.
        ViewUtils.setVisible(binding.commentSendImageButton, state.status != SENDING)
        ViewUtils.setVisible(binding.commentSendingProgress, state.status == SENDING)
    }

    private fun renderAttachments(state: ComposeState) {
        // Files come first, then images, then GIFs; the diff compares against the adapter's
        // current items, so only changed rows are updated.
        val attachments = state.files + state.images + state.gifs
        val oldList = filesAdapter.items
        filesAdapter.setItemsWithDiffs(attachments, CommonDiffUtilCallback(oldList, attachments))
        ViewUtils.setVisible(binding.commentsFilesRecyclerView, attachments.isNotEmpty())

        state.uploadAttachmentFailed.get(state)?.let {
            Toast.makeText(requireContext(), R.string.ERROR_ATTACHING_FILE, Toast.LENGTH_SHORT).show()
        }

        resizeImageLoadingRenderer.render(state.isResizingImage)
    }

    private fun renderUserSuggestions(state: ComposeState) {
        ViewUtils.setVisible(binding.commentMentionsListRecyclerView, state.isShowUserSuggestions)

        val userSuggestions = state.userSuggestions
        // A null suggestion set empties the list.
        mentionsAdapter.setItems(userSuggestions?.suggestions.orEmpty())

        if (userSuggestions != null) {
            val layoutParams = binding.commentMentionsListRecyclerView.layoutParams

            // More than two suggestions caps the height at two and a half rows, e.g. 48 px rows
            // give 120 px; two or fewer use wrap content.
            if (userSuggestions.suggestions.size > 2) {
                layoutParams.height = (mentionsRowSize * 2.5).toInt()
            } else {
                layoutParams.height = WRAP_CONTENT
            }

            binding.commentMentionsListRecyclerView.layoutParams = layoutParams

            // The listener keeps this state's start and end, so a selected user replaces the text
            // range that was typed when these suggestions were made.
            userAdapterDelegate.listener = { user ->
                viewModel.clearUserSuggestions()
                updateMention(userSuggestions.start, userSuggestions.end, user.eid, user.name)
            }
        }
    }

    /**
     * Does nothing unless both id and name are non-empty.
     */
    fun setReplyMention(mentionEid: String?, mentionName: String?) {
        if (!mentionEid.isNullOrEmpty() && !mentionName.isNullOrEmpty()) {
            binding.commentContentEditText.removeTextChangedListener(bodyTextWatcher)

            val editable = binding.commentContentEditText.text
            // A mention span at position zero marks an earlier reply mention, so the whole text is
            // cleared before the new one is inserted; the watcher is off, so clearing is not
            // reported to the view model.
            val spans = editable.getSpans(0, 0, MentionSpan::class.java)
            if (spans.isNotEmpty()) {
                editable.clear()
            }

            updateMention(0, 0, mentionEid, mentionName)
        }
    }

    /**
     * The watcher is detached for the whole edit and reattached in finally, even after the early
     * return, so the inserted mention reaches neither checkMentions nor bodyChanged.
     */
    private fun updateMention(start: Int, end: Int, mentionEid: String, mentionName: String) {
        try {
            binding.commentContentEditText.removeTextChangedListener(bodyTextWatcher)
            val editable = binding.commentContentEditText.text
            val spans = editable.getSpans(start, end, MentionSpan::class.java)

            // A range that already holds a mention is left as it is.
            if (spans.isNotEmpty()) return

            // Example: with start 4, end 6 and name "Ann", the two characters become "Ann ", the
            // span covers 4 to 7 and the cursor lands at 8.
            editable.replace(start, end, "$mentionName ")

            // The span covers the name but not the trailing space, and exclusive bounds keep text
            // typed at either edge out of the mention.
            editable.setSpan(
                MentionSpan(mentionEid, NetworkColors.getInstance().networkLinkColor),
                start,
                start + mentionName.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            binding.commentContentEditText.setText(editable)
            binding.commentContentEditText.setSelection(start + mentionName.length + 1)
        } finally {
            binding.commentContentEditText.addTextChangedListener(bodyTextWatcher)
        }
    }

    private val bodyTextWatcher = object : SimpleTextWatcher {
        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
            // start and count locate the changed characters, which the view model scans for
            // mentions.
            if (isMentioningEnabled) {
                viewModel.checkMentions(networkEid, messageEid, text, start, count)
            }
        }

        override fun afterTextChanged(editable: Editable) {
            // Every edit, including clearing after a send, updates the draft body in the view
            // model.
            viewModel.bodyChanged(networkEid, messageEid, editable, Type.fromLegacy(messageType))
        }
    }

    /**
     * Only a not-yet-created one-on-one chat is swapped for a real one; every other variant is
     * left unchanged.
     */
    private fun upgradeToRealOneOnOneConversation(conversationEid: String) {
        (argumentData as? Arguments.OneOnOneNewChat)?.let {
            this.argumentData = OneOnOneChat(
                networkEid = networkEid,
                chatEid = conversationEid,
                otherUserEid = it.otherUserEid
            )
        }
    }

    private fun uploadImages(imagePaths: List<String>, resize: Boolean? = null) {
        // A null resize flag lets the view model decide, while true or false is the user's answer
        // from the dialog.
        viewModel.uploadImages(messageEid, imagePaths, Type.fromLegacy(messageType), shouldShrinkImages = resize)
    }

    private fun sendImageResizingEvent(confirmed: Boolean) {
        analyticsWrapper.sendImageResizingEvent(Type.fromLegacy(messageType), isShrinkEnable = confirmed)
    }

    /**
     * The message type is passed on so the viewer can tell comments and private messages apart.
     */
    private fun navigateToFullScreenImageActivity(imageUrls: List<String>, imageNames: List<String>, selectedPosition: Int) {
        startActivity(
            FullscreenImageActivity.getStartIntent(
                context = requireContext(),
                position = selectedPosition,
                urls = imageUrls,
                names = imageNames,
                type = Type.fromLegacy(messageType)
            )
        )
    }

    companion object {
        /**
         * Bundle key under which messageEid is saved and restored.
         */
        const val STATE_MESSAGE_EID = "STATE_MESSAGE_EID"

        @JvmStatic
        fun newInstance(arguments: Arguments): ComposeCommentFragment {
            return ComposeCommentFragment().apply {
                argumentData = arguments
            }
        }
    }
}
