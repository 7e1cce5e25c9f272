/*
 * Shows an alert asking the user to accept a network's terms of use, taking its inputs from
 * fragment arguments set in getInstance. onAttach injects dependencies, onCreate gets the view
 * model, and onCreateDialog inflates the loading layout, subscribes this fragment as observer and
 * calls init. onChanged then renders a spinner and, once the name is known, a message naming the
 * terms and the network. OK opens the acceptance activity for a result on the host activity, the
 * negative button resets the network only when redirectOnCancel is set, and onStart closes the
 * dialog once shared storage no longer marks terms as pending.
 */
package com.vallelix.feature.legaldocuments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.service.NavigationService
import com.vallelix.ui.state.UiState
import com.vallelix.util.Logger
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argument
import com.vallelix.util.argumentOrNull
import dagger.android.support.AndroidSupportInjection
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.DialogCustomLoadingBinding
import javax.inject.Inject

class TosDialogFragment : DialogFragment(), Observer<UiState> {

    companion object {
        @JvmField
        val TAG: String = TosDialogFragment::class.java.name

        @JvmOverloads
        @JvmStatic
        fun getInstance(
            networkEid: String,
            networkName: String,
            preloadedTermsOfName: String? = null,
            redirectOnCancel: Boolean = true,
        ): TosDialogFragment = TosDialogFragment().apply {
            // These assignments run in apply right after construction, before the fragment is
            // attached or shown.
            this.networkEid = networkEid
            this.networkName = networkName
            this.termsName = preloadedTermsOfName
            this.redirectOnCancel = redirectOnCancel
        }
    }

    private var networkEid by argument<String>()
    private var networkName by argument<String>()
    private var termsName by argumentOrNull<String>()
    private var redirectOnCancel by argument<Boolean>()

    @Inject lateinit var navigationService: NavigationService
    @Inject lateinit var logger: Logger
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    private var binding: DialogCustomLoadingBinding? = null
    private lateinit var termsOfUseViewModel: TermsOfUseViewModel
    var tosDialogDismissListener: (() -> Unit)? = null

    override fun onAttach(context: Context) {
        // Injection runs before super so viewModelFactory, logger and the other injected fields
        // are set before onCreate and onCreateDialog use them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model, and its state, is returned when the
        // fragment is recreated.
        termsOfUseViewModel = ViewModelProvider(this, viewModelFactory)[TermsOfUseViewModel::class.java]
    }

    override fun onStart() {
        super.onStart()

        // Checked on every start, so coming back to the dialog after the pending flag was cleared
        // closes it at once.
        if (!sharedStorageUtils.isTermsPending) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val confirmationListener = DialogInterface.OnClickListener { _, _ -> navigateToTermsOfUseActivity() }
        // With a null listener the negative button still shows and only closes the dialog.
        val resetListener =
            if (redirectOnCancel) DialogInterface.OnClickListener { _, _ -> navigateToNetworkSelectionActivity() } else null

        @SuppressLint("InflateParams")
        val view = with(requireActivity().layoutInflater) {
            // A null root is passed because the AlertDialog supplies the parent, which is why the
            // lint warning is suppressed.
            inflate(R.layout.dialog_custom_loading, null)
        }
        binding = DialogCustomLoadingBinding.bind(view)
        // The fragment is the lifecycle owner, so states are delivered only while it is started
        // and observation ends when it is destroyed.
        termsOfUseViewModel.observeUiState(this, this)
        // termsName is either the preloaded argument or a name stored by an earlier NameLoaded, in
        // which case init skips the fetch.
        termsOfUseViewModel.init(networkEid, termsName)

        return AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.DIALOG_TOS_TITLE)
            .setView(view)
            .setPositiveButton(R.string.ALERTVIEW_BUTTON_OK, confirmationListener)
            .setNegativeButton(R.string.DISMISS_BUTTON_TITLE, resetListener)
            .show()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        tosDialogDismissListener?.invoke()
    }

    override fun onChanged(value: UiState) {
        when (value) {
            is TermsOfUseUiState.NameLoaded -> {
                // Storing the name back in the argument lets navigation and a recreated dialog
                // reuse it.
                termsName = value.name
                // The message format gets the terms name and the network name in that order.
                binding?.messageTextView?.text = getString(R.string.DIALOG_TOS_MESSAGE, termsName, networkName)
                binding?.messageTextView?.isVisible = true
                binding?.loadingProgressBar?.hide()
            }

            TermsOfUseUiState.Loading -> {
                binding?.messageTextView?.isVisible = false
                binding?.loadingProgressBar?.show()
            }

            else -> logger.report("Unhandled result: ${value.javaClass.simpleName}")
        }
    }

    private fun navigateToNetworkSelectionActivity() {
        navigationService.resetNetwork(requireContext())
    }

    private fun navigateToTermsOfUseActivity() {
        val termsOfUseAcceptanceActivityIntent = TermsOfUseAcceptanceActivity.getStartIntent(
            context = requireContext(),
            networkEid = networkEid,
            networkName = termsName ?: getString(R.string.SETTINGS_TERMS_CONDITIONS_TITLE),
            hasNavigateBackEnabled = true
        )

        // The result goes to the host activity, not to this fragment.
        requireActivity().startActivityForResult(termsOfUseAcceptanceActivityIntent, 701)
    }
}
