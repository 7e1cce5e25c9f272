/*
 * Loads one message and shows what the user may do with it, then passes a tap to whichever kind of
 * listener is set. The message eid, its legacy type and the names of the options to leave out
 * travel in the arguments. When the view is made, the message is read in the view's lifecycle
 * scope. The server's option names become OptionType values, the excluded ones are removed, and
 * each option left becomes a labelled row. A tap builds the result, calls the listener and closes
 * the sheet.
 */
package com.vallelix.feature.options.message

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallelix.error.ErrorHandler
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.storage.repository.MessageDetailRepository
import com.vallelix.util.SharedStorageUtils
import dagger.android.support.AndroidSupportInjection
import java.time.LocalDateTime
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentMessageOptionsBinding

/**
 * The options sheet of a message: lists what the user may do with it (as the server says, less the
 * options the caller leaves out) and reports the chosen one to its listener.
 */
class MessageOptionsFragment : BottomSheetDialogFragment() {

    /** Who hears the choice: an [ActionsListener], or a task list's [MessageOptionsListener]. */
    interface Listener

    /**
     * Receives every option, in full, as ActionData.
     */
    interface ActionsListener : Listener {
        fun applyMessageAction(actionData: ActionData)

        /** The chosen [optionType] for [messageEid] (a [messageType] legacy name); [chosenDate] ends a pin. */
        data class ActionData(
            val optionType: OptionType,
            val messageEid: String,
            val authorEid: String?,
            val messageType: String,
            val chosenDate: LocalDateTime? = null,
        )
    }

    /**
     * Receives only edit and delete; any other option is ignored.
     */
    interface MessageOptionsListener : Listener {
        fun onEditTask()
        fun onRemoveTask()
    }

    @Inject lateinit var repository: MessageDetailRepository
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils

    /**
     * This field is public, so a MessageOptionsListener can be assigned to it directly;
     * setListener accepts only an ActionsListener. While it is null, taps only close the sheet.
     */
    var listener: Listener? = null

    fun setListener(listener: ActionsListener) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so repository and sharedStorageUtils are set
        // before any later lifecycle step reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentMessageOptionsBinding.inflate(inflater, container, false)
        val args = requireArguments()
        // newInstance always sets these two arguments; a sheet built any other way fails here.
        val messageEid = args.getString(MESSAGE_EID)!!
        val messageType = args.getString(MESSAGE_TYPE)!!
        // These are names, not enum values, and they are matched against OptionType.name below.
        val excluded = args.getStringArrayList(EXCLUDED).orEmpty()
        // With no network eid, the view is returned as inflated, with no rows and with the
        // progress bar not hidden.
        val networkEid = sharedStorageUtils.networkEid ?: return binding.root
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed read reports the error against the activity and closes the sheet even after
            // state is saved; getOrNull then gives null, which ends the coroutine.
            val message = runCatching { repository.getMessage(networkEid, messageEid) }
                .onFailure { ErrorHandler.handleError(activity, it); dismissAllowingStateLoss() }
                .getOrNull() ?: return@launch
            binding.optionsProgressBar.isVisible = false
            // Example: server options EDIT, PIN and an unknown name, with PIN excluded, give a
            // single EDIT row. An unknown name is dropped without error.
            message.options.mapNotNull { name -> OptionType.values().firstOrNull { it.name == name } }
                .filter { it.name !in excluded }
                .forEach { option ->
                    val row = inflater.inflate(R.layout.item_message_option, binding.optionsContainer, false) as TextView
                    row.text = getString(label(option))
                    // The author eid is null when the message has no author.
                    row.setOnClickListener { choose(option, messageEid, message.author?.eid, messageType) }
                    binding.optionsContainer.addView(row)
                }
        }
        return binding.root
    }

    private fun choose(option: OptionType, messageEid: String, authorEid: String?, messageType: String) {
        // The local val lets the smart cast to each kind of listener hold.
        when (val listener = listener) {
            is ActionsListener -> listener.applyMessageAction(ActionsListener.ActionData(option, messageEid, authorEid, messageType))
            is MessageOptionsListener -> when (option) {
                OptionType.EDIT -> listener.onEditTask()
                OptionType.DELETE -> listener.onRemoveTask()
                else -> Unit
            }
            else -> Unit
        }
        // The sheet closes after every tap, whether or not a listener acted.
        dismiss()
    }

    private fun label(option: OptionType): Int = when (option) {
        OptionType.EDIT -> R.string.OPTION_EDIT
        OptionType.EDIT_HISTORY -> R.string.OPTION_EDIT_HISTORY
        OptionType.DELETE -> R.string.OPTION_DELETE
        OptionType.DUPLICATE -> R.string.OPTION_DUPLICATE
        OptionType.PIN -> R.string.OPTION_PIN
        OptionType.UNPIN -> R.string.OPTION_UNPIN
        OptionType.LOCK -> R.string.OPTION_LOCK
        OptionType.UNLOCK -> R.string.OPTION_UNLOCK
        // Each option that also toggles reactions shares the label of its plain commenting option.
        OptionType.COMMENTABLE, OptionType.COMMENTABLE_REACTABLE -> R.string.OPTION_COMMENTABLE
        OptionType.NOT_COMMENTABLE, OptionType.NOT_COMMENTABLE_REACTABLE -> R.string.OPTION_NOT_COMMENTABLE
        OptionType.REACTABLE -> R.string.OPTION_REACTABLE
        OptionType.NOT_REACTABLE -> R.string.OPTION_NOT_REACTABLE
        OptionType.TRANSLATE -> R.string.SEE_TRANSLATION
        OptionType.REMOVE_TRANSLATION -> R.string.SEE_ORIGINAL
        OptionType.REPORT_MESSAGE -> R.string.OPTION_REPORT_MESSAGE
        OptionType.REPORT_USER -> R.string.OPTION_REPORT_USER
        OptionType.BLOCK_MESSAGE -> R.string.OPTION_BLOCK_MESSAGE
        OptionType.BLOCK_USER -> R.string.OPTION_BLOCK_USER
        OptionType.NOTIFICATIONS_ON -> R.string.OPTION_NOTIFICATIONS_ON
        OptionType.NOTIFICATIONS_OFF -> R.string.OPTION_NOTIFICATIONS_OFF
        OptionType.END_POLL -> R.string.OPTION_END_POLL
        OptionType.UN_VOTE -> R.string.OPTION_UN_VOTE
        OptionType.CANCEL_EVENT -> R.string.OPTION_CANCEL_EVENT
        OptionType.REINSTATE_EVENT -> R.string.OPTION_REINSTATE_EVENT
    }

    companion object {
        val TAG: String = MessageOptionsFragment::class.java.simpleName
        private const val MESSAGE_EID = "MESSAGE_EID"
        private const val MESSAGE_TYPE = "MESSAGE_TYPE"
        private const val EXCLUDED = "EXCLUDED_OPTIONS"

        /** The sheet for [messageEid] (of the legacy type [messageType]), leaving out [options]. */
        @JvmStatic
        @JvmOverloads
        fun newInstance(messageEid: String, messageType: String, options: List<OptionType> = emptyList()) = MessageOptionsFragment().apply {
            // @JvmOverloads lets Java callers omit options. The excluded options are stored as a
            // list of names, which matches the name check in onCreateView.
            arguments = Bundle().apply {
                putString(MESSAGE_EID, messageEid)
                putString(MESSAGE_TYPE, messageType)
                putStringArrayList(EXCLUDED, ArrayList(options.map { it.name }))
            }
        }
    }
}
