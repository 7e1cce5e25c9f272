/*
 * Shows a screen that collects an email address, checks it through the shared view model as the
 * user types, and sends it when the user confirms. The fragment observes EmailConfirmationState,
 * and each emitted state drives the UI: it enables the confirm button, sends the email once a
 * confirm click is present, navigates after sending, reports errors and loads the avatar. The view
 * model is scoped to the activity, so other screens in the same activity share its state.
 * onViewCreated sets the view model before the listeners because every listener calls viewModel.
 */
package com.vallelix.feature.emailconfirmation.screen

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.vallelix.api.GlideApp
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.navigateSafe
import com.vallelix.feature.emailconfirmation.EmailConfirmationState
import com.vallelix.feature.emailconfirmation.EmailConfirmationViewModel
import com.vallelix.util.NetworkColors
import com.vallelix.util.UiUtils
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentEnterEmailConfirmationBinding

class EnterEmailConfirmationFragment : Fragment(), Observer<EmailConfirmationState> {

    @Inject
    lateinit var viewModelProviderFactory: ViewModelProvider.Factory
    private val binding by ViewBindingDelegate(FragmentEnterEmailConfirmationBinding::inflate)

    lateinit var viewModel: EmailConfirmationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection fills viewModelProviderFactory, which initViewModel needs later; reading that
        // lateinit field before injection would throw.
        AndroidSupportInjection.inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViewModel()
        initViews()

        initListeners()
    }

    override fun onChanged(state: EmailConfirmationState) {
        // A null isEmailValid counts as invalid, so the button stays disabled until validation
        // returns true.
        binding.confirmEmailButton.isEnabled = state.isEmailValid ?: false

        // The address sent comes from the model's networkInfo, not from the edit text, and a null
        // or empty address skips the send entirely.
        if (state.confirmEmailClicked.get(state) != null) {
            state.emailConfirmationModel?.networkInfo?.emailToConfirm?.takeIf { it.isNotEmpty() }
                ?.also {
                    viewModel.sendEmail(it, state.emailConfirmationModel)
                }
        }

        // Navigates to the confirmation screen only when the state holds a sent event;
        // navigateSafe wraps the raw navigation call.
        if (state.onEmailSent.get(state) != null) {
            findNavController().navigateSafe(R.id.action_to_emailConfirmationFragment)
        }

        // Any error in the state goes to the shared handler with the hosting activity as its
        // context.
        state.error.get(state)?.also { error ->
            ErrorHandler.handleError(requireActivity(), error)
        }

        // The avatar loads only when a thumbnail URL exists; the emblem placeholder shows while it
        // loads, and the image is cropped to a circle.
        state.emailConfirmationModel?.networkInfo?.thumbnail?.also { url ->
            GlideApp
                .with(binding.layoutSharedEmailConfirmation.imageViewAvatar)
                .load(url)
                .placeholder(R.drawable.network_emblem_placeholder)
                .circleCrop()
                .into(binding.layoutSharedEmailConfirmation.imageViewAvatar.target)
        }
    }

    private fun initViewModel() {
        // Scoped to the activity rather than the fragment, so the instance and its state outlive
        // this fragment's view.
        viewModel = ViewModelProvider(
            requireActivity(), viewModelProviderFactory
        )[EmailConfirmationViewModel::class.java].also {
            // Observing with viewLifecycleOwner stops updates once the view is destroyed, so
            // onChanged never touches a binding that is gone.
            it.observeUiState(viewLifecycleOwner, this)
        }
    }

    private fun initViews() {
        binding.layoutSharedEmailConfirmation.apply {
            textViewHeading.text = getString(R.string.SET_PRIMARY_EMAIL_TITLE)
            textViewDescription.text = getString(R.string.SET_PRIMARY_EMAIL_DESCRIPTION)
        }

        // Tints the input layout with the network's toolbar colour so the field matches the
        // branded toolbar.
        UiUtils.updateTextInputLayoutColors(
            binding.emailTextInputLayout,
            NetworkColors.getInstance().getToolbarBgColor()
        )
    }

    private fun initListeners() {
        binding.emailEditText.addTextChangedListener(object : TextWatcher {
            // Each edit triggers validation, and the resulting state toggles the confirm button; a
            // null Editable skips validation.
            override fun afterTextChanged(text: Editable?) =
                text?.toString()?.let { viewModel.validateEmail(it) } ?: Unit

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) =
                Unit

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) =
                Unit
        })

        binding.confirmEmailButton.setOnClickListener {
            // Passes the current text to the view model; the actual send happens later in
            // onChanged.
            binding.emailEditText.text?.let { viewModel.confirmEmailClicked(it.toString()) }
        }

        binding.skipForNowButton.setOnClickListener {
            viewModel.skipIt()
        }
    }
}
