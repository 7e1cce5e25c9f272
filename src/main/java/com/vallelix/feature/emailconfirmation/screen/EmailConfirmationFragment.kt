/*
 * Drives the email confirmation screen by observing an activity-scoped EmailConfirmationViewModel.
 * Each state update is read in a fixed order. A finished confirmation starts the make-primary
 * step, and a finished make-primary step navigates to the confirmed screen. The avatar is then
 * loaded, a pending confirm request is checked and forwarded, and any error is shown. The skip
 * button hands control back to the view model.
 */
package com.vallelix.feature.emailconfirmation.screen

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.vallelix.api.GlideApp
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.empty
import com.vallelix.extensions.navigateSafe
import com.vallelix.feature.emailconfirmation.EmailConfirmationModel
import com.vallelix.feature.emailconfirmation.EmailConfirmationState
import com.vallelix.feature.emailconfirmation.EmailConfirmationViewModel
import com.vallelix.util.Logger
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentEmailConfirmationBinding

class EmailConfirmationFragment : Fragment(), Observer<EmailConfirmationState> {

    private val binding by ViewBindingDelegate(FragmentEmailConfirmationBinding::inflate)
    /**
     * Assigned in initViewModel; the skip listener and onChanged both read it, so it must not be
     * touched before onViewCreated runs.
     */
    lateinit var viewModel: EmailConfirmationViewModel

    @Inject
    lateinit var logger: Logger

    @Inject
    lateinit var viewModelProviderFactory: ViewModelProvider.Factory

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = binding.root

    /**
     * initViewModel runs first so viewModel is assigned before the skip listener can fire.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViewModel()
        initViews()
        initListeners()
    }

    private fun initViewModel() {
        // Scoped to the activity rather than the fragment, so EmailConfirmedFragment gets this
        // same instance and sees the state built up here.
        viewModel = ViewModelProvider(
            requireActivity(),
            viewModelProviderFactory,
        ).get(EmailConfirmationViewModel::class.java)
        // Registers this fragment as the observer, with viewLifecycleOwner as the lifecycle, so
        // updates are tied to the view rather than the fragment.
        viewModel.observeUiState(
            viewLifecycleOwner,
            this,
        )
    }

    private fun initViews() {
        binding.layoutSharedEmailConfirmation.apply {
            textViewHeading.text = getString(R.string.SET_PRIMARY_CONFIRM_TITLE)
            textViewDescription.text = getString(R.string.SET_PRIMARY_CONFIRM_DESCRIPTION)
        }
    }

    private fun initListeners() {
        binding.skipForNowButton.setOnClickListener { viewModel.skipIt() }
    }

    override fun onAttach(context: Context) {
        // Fills the @Inject fields before super.onAttach, so logger and viewModelProviderFactory
        // are ready by onViewCreated.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    /**
     * The checks are independent, so one update can start make-primary, navigate, load the avatar
     * and show an error; each field is acted on only when its get(state) returns non-null.
     */
    override fun onChanged(state: EmailConfirmationState) {
        // Confirmation finished: move on to making the same email primary with the current model.
        if (state.onEmailConfirmationDone.get(state) != null) {
            viewModel.makeEmailPrimary(state.emailConfirmationModel)
        }

        if (state.onMakeEmailPrimaryDone.get(state) != null) {
            findNavController().navigateSafe(R.id.action_to_emailConfirmedFragment)
        }

        // The avatar reloads on each update that carries a thumbnail; without one the view keeps
        // what it already shows.
        state.emailConfirmationModel?.networkInfo?.thumbnail?.let { thumbnailUrl ->
            GlideApp.with(binding.layoutSharedEmailConfirmation.imageViewAvatar)
                .load(thumbnailUrl)
                .placeholder(R.drawable.network_emblem_placeholder)
                .circleCrop()
                .into(binding.layoutSharedEmailConfirmation.imageViewAvatar.target)
        }

        state.triggerConfirmEmail.get(state)?.let { triggerConfirmEmail(it) }

        state.error.get(state)?.let { error ->
            ErrorHandler.handleError(requireActivity(), error)
        }
    }

    /**
     * Forwards a confirm request only when both the email and the token are present.
     */
    private fun triggerConfirmEmail(emailConfirmationModel: EmailConfirmationModel) {
        // Null and empty both count as missing. For example, an email with a null token is
        // reported as that email plus an empty string, and confirmEmail is not reached.
        if (emailConfirmationModel.networkInfo.emailToConfirm.isNullOrEmpty() || emailConfirmationModel.networkInfo.token.isNullOrEmpty()) {
            // Missing verification params are reported instead of confirming
            logger.reportWithParams(
                tag = TAG,
                throwable = Throwable("Email verification param not available"),
                strings = arrayOf(
                    emailConfirmationModel.networkInfo.emailToConfirm ?: String.empty(),
                    emailConfirmationModel.networkInfo.token ?: String.empty(),
                ),
            )
            return
        }

        // A missing userResponse sends an empty string as its eid instead of aborting.
        viewModel.confirmEmail(
            emailConfirmationModel.networkInfo.eid,
            emailConfirmationModel.userResponse?.eid ?: String.empty(),
            emailConfirmationModel.networkInfo.emailToConfirm,
            emailConfirmationModel.networkInfo.token,
        )
    }

    companion object {
        /**
         * Used as the tag when reporting missing verification params.
         */
        val TAG: String = EmailConfirmationFragment::class.java.simpleName
    }
}
