package com.vallelix.feature.feedback

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.SettingsService
import com.vallelix.error.ErrorHandler
import com.vallelix.module.data.model.api.request.FeedbackRequest
import com.vallelix.util.NavigationUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argument
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Invites the user to a survey. Either answer is sent to the server; on "fill out" the survey's
 * form opens in the browser. The host is told when the sheet goes away.
 */
class FeedbackBottomSheet : BottomSheetDialogFragment() {

    @Inject
    lateinit var settingsService: SettingsService

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var apiErrorMapper: ApiErrorMapper

    private var feedbackType: FeedbackType by argument()
    private var listener: FeedbackBottomSheetListener? = null

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        listener = context as? FeedbackBottomSheetListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent { FeedbackBottomSheetComposable(onDismissClick = { answer(false) }, onAcceptClick = { answer(true) }) }
        }

    /** Sends the answer, opens the form when accepted, and closes the sheet. */
    internal fun answer(accepted: Boolean) {
        val networkEid = sharedStorageUtils.getNetworkEid() ?: return dismiss()
        lifecycleScope.launch {
            try {
                val form = settingsService.sendFeedback(networkEid, FeedbackRequest(feedbackType, accepted))
                if (accepted) form.formUrl?.let { NavigationUtils.launchExternalUri(requireContext(), it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ErrorHandler.handleError(activity, apiErrorMapper.map(e))
            }
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    interface FeedbackBottomSheetListener {
        fun onDismiss()
    }

    companion object {
        const val TAG = "FeedbackBottomSheet"

        fun showFragment(fragmentManager: FragmentManager, feedbackType: FeedbackType) {
            FeedbackBottomSheet().apply { this.feedbackType = feedbackType }.show(fragmentManager, TAG)
        }
    }
}
