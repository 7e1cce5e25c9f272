/*
 * Shows an AlertDialog whose title, message, button labels, button callbacks and theme come from
 * constructor fields. onCreateDialog reads those fields each time the dialog is built and adds a
 * button only when its label is non-empty. show(fragmentManager) adds the fragment under the fixed
 * TAG.
 */
package com.vallelix.util.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.vallelix.extensions.empty
import nl.vallelix.spar.R

/**
 * Constructor arguments are not kept in the arguments bundle, so a recreated instance cannot
 * receive them: one that the system recreates (a rotation, a restored process) closes.
 */
class AppDialogFragment(
    private val title: String,
    private val message: String,
    private val positiveButtonText: String = String.empty(),
    private val negativeButtonText: String = String.empty(),
    private val positiveButtonClickListener: () -> Unit,
    private val negativeButtonClickListener: (() -> Unit)? = null,
    private val themeId: Int = R.style.AppCompatAlertDialogStyle
) : DialogFragment() {

    /**
     * The framework recreates fragments through this no-argument constructor, which leaves an
     * empty title and message and a no-op positive callback.
     */
    constructor() : this(String.empty(), String.empty(), positiveButtonClickListener = {})

    companion object {
        const val TAG = "AppDialogFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null state means this is a recreated instance, whose fields hold only the empty
        // defaults above.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), themeId)
            .setTitle(title)
            .setMessage(message)
        // An empty label means no button, even if a listener was passed.
        if (positiveButtonText.isNotEmpty()) {
            builder.setPositiveButton(positiveButtonText) { _, _ ->
                positiveButtonClickListener.invoke()
            }
        }
        // With a label but a null listener, the button only closes the dialog.
        if (negativeButtonText.isNotEmpty()) {
            builder.setNegativeButton(negativeButtonText) { _, _ ->
                negativeButtonClickListener?.invoke()
            }
        }
        return builder.create()
    }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, TAG)
}
