/*
 * Shows the result screen after an email has been made primary, reading the same activity-scoped
 * EmailConfirmationViewModel as the confirmation screen. Each state update fills the description
 * with the confirmed email and the user login. It also labels the button with the network name and
 * loads the network avatar. The button asks the view model to go to the timeline.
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
import com.vallelix.api.GlideApp
import com.vallelix.feature.emailconfirmation.EmailConfirmationState
import com.vallelix.feature.emailconfirmation.EmailConfirmationViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentEmailConfirmedBinding

class EmailConfirmedFragment : Fragment(), Observer<EmailConfirmationState> {

    private val binding by ViewBindingDelegate(FragmentEmailConfirmedBinding::inflate)
    lateinit var viewModel: EmailConfirmationViewModel

    @Inject
    lateinit var viewModelProviderFactory: ViewModelProvider.Factory

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = binding.root

    /**
     * initViewModel runs first so viewModel is set before the timeline button can be tapped.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViewModel()
        initViews()
        initListeners()
    }

    private fun initListeners() {
        binding.goToTimelineButton.setOnClickListener { viewModel.goToTimeLne() }
    }

    private fun initViewModel() {
        // Same activity scope and factory as EmailConfirmationFragment, so this reads the state
        // that screen left behind.
        viewModel = ViewModelProvider(
            requireActivity(),
            viewModelProviderFactory,
        ).get(EmailConfirmationViewModel::class.java)
        viewModel.observeUiState(
            viewLifecycleOwner,
            this,
        )
    }

    private fun initViews() {
        binding.layoutSharedEmailConfirmation.apply {
            // Only the heading is fixed here; the description needs model data and is set in
            // onChanged.
            textViewHeading.text = getString(R.string.SET_PRIMARY_CONFIRMED_TITLE)
        }
    }

    override fun onAttach(context: Context) {
        // Injects viewModelProviderFactory before super.onAttach so it is ready for initViewModel.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onChanged(state: EmailConfirmationState) {
        // With no model, the description and button keep their layout text.
        state.emailConfirmationModel?.let {
            // A null email or login becomes an empty string, so the format string still receives
            // both arguments.
            binding.layoutSharedEmailConfirmation.textViewDescription.text = getString(
                R.string.SET_PRIMARY_CONFIRMED_DESCRIPTION,
                it.networkInfo.emailToConfirm ?: "",
                it.userResponse?.login ?: "",
            )
            binding.goToTimelineButton.text = getString(R.string.GO_TO_NETWORK, it.networkInfo.name)
        }

        // Kept apart from the block above, so a model without a thumbnail still fills in the text.
        state.emailConfirmationModel?.networkInfo?.thumbnail?.let { thumbnailUrl ->
            GlideApp.with(binding.layoutSharedEmailConfirmation.imageViewAvatar)
                .load(thumbnailUrl)
                .placeholder(R.drawable.network_emblem_placeholder)
                .circleCrop()
                .into(binding.layoutSharedEmailConfirmation.imageViewAvatar.target)
        }
    }
}
