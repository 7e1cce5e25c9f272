/*
 * Bottom sheet offering up to three conversation actions. The showLeave flag from newInstance is
 * kept in the arguments and decides the rows: true shows leave and hides the profile row, false
 * does the reverse, and settings always shows. The caller sets the listener after creation, and
 * the sheet holds it only in a field.
 */
package com.vallelix.feature.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import nl.vallelix.vallelix.databinding.FragmentConversationOptionsBinding

/**
 * A conversation's options: the other user's profile (one-on-one), the conversation's settings, and leaving
 * (a group conversation, [newInstance]'s showLeave). The chosen one goes to the listener, then the sheet closes.
 */
class ConversationOptionsFragment : BottomSheetDialogFragment() {

    interface ConversationOptionListener {
        fun onConversationActionSelected(action: Action)

        enum class Action { VIEW_PROFILE, SETTINGS, LEAVE }
    }

    /**
     * Null until setListener is called; while it is null, a tap only closes the sheet.
     */
    private var listener: ConversationOptionListener? = null

    fun setListener(listener: ConversationOptionListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentConversationOptionsBinding.inflate(inflater, container, false)
        val showLeave = requireArguments().getBoolean(ARG_SHOW_LEAVE)
        binding.optionViewProfile.isVisible = !showLeave
        binding.optionLeave.isVisible = showLeave
        binding.optionViewProfile.setOnClickListener { select(ConversationOptionListener.Action.VIEW_PROFILE) }
        binding.optionSettings.setOnClickListener { select(ConversationOptionListener.Action.SETTINGS) }
        binding.optionLeave.setOnClickListener { select(ConversationOptionListener.Action.LEAVE) }
        return binding.root
    }

    /**
     * The sheet is dismissed first, and the listener is called afterwards within the same click.
     */
    private fun select(action: ConversationOptionListener.Action) {
        dismiss()
        listener?.onConversationActionSelected(action)
    }

    companion object {
        const val TAG = "ConversationOptionsFragment"
        private const val ARG_SHOW_LEAVE = "show_leave"

        fun newInstance(showLeave: Boolean) = ConversationOptionsFragment().apply {
            arguments = bundleOf(ARG_SHOW_LEAVE to showLeave)
        }
    }
}
