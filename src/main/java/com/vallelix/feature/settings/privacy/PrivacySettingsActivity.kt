/*
 * Shows two privacy switches for one network, identified by an id string passed in the start
 * intent. The activity injects a ViewModel factory and obtains its ViewModel through a wrapping
 * factory that records whether a new instance was made. It then observes the ViewModel's state.
 * Each state update shows or hides the progress bar and enables a switch only when its status is
 * known. User toggles go back to the ViewModel as update calls carrying the id.
 */
package com.vallelix.feature.settings.privacy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.ViewUtils
import com.vallelix.util.NetworkColorUtils
import com.vallelix.viewmodel.privacy.PrivacySettingsState
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.vallelix.databinding.ActivityPrivacySettingsBinding
import nl.vallelix.vallelix.databinding.ViewMergedHorizontalProgressBarBinding

class PrivacySettingsActivity : AppCompatActivity(), Observer<PrivacySettingsState> {
    private lateinit var binding: ActivityPrivacySettingsBinding
    private lateinit var progressBinding: ViewMergedHorizontalProgressBarBinding
    private lateinit var viewModel: PrivacySettingsViewModel
    private lateinit var networkEid: String

    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrivacySettingsBinding.inflate(layoutInflater)
        // The progress bar binding is bound to the same inflated root, so its views are looked up
        // inside this activity's layout.
        progressBinding = ViewMergedHorizontalProgressBarBinding.bind(binding.root)
        setContentView(binding.root)

        AndroidInjection.inject(this)

        NetworkColorUtils.setDefaultProgressBarColor(progressBinding.horizontalProgressBar)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        // The double-bang throws if the extra is absent, so callers should start this screen
        // through getStartIntent.
        networkEid = intent.getStringExtra(NETWORK_EID)!!

        var isNewViewModel = false
        // The provider calls create only when no stored instance exists, so the flag separates a
        // first launch from a recreation.
        val trackingFactory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                isNewViewModel = true
                return viewModelFactory.create(modelClass)
            }
        }
        viewModel = ViewModelProvider(this, trackingFactory)[PrivacySettingsViewModel::class.java]
        viewModel.observeUiState(this, this)

        // Settings load only when the ViewModel is newly created; after a configuration change the
        // ViewModel keeps its state and the observer receives it again, so no second request is sent.
        if (isNewViewModel) {
            viewModel.loadSettings(networkEid)
        }

        binding.shareEmailSwitch.setOnCheckedChangeListener(showEmailListener)
        binding.shareUsageDataSwitch.setOnCheckedChangeListener(shareUsageDataListener)
    }

    override fun onChanged(uiState: PrivacySettingsState) {
        ViewUtils.setVisible(progressBinding.horizontalProgressBar, uiState.isLoading)

        // A status of UNKNOWN leaves the switch disabled and also unchecked, since only CHECKED
        // turns it on.
        binding.shareEmailSwitch.isEnabled = uiState.shareEmailStatus != PrivacySettingsState.CheckedStatus.UNKNOWN
        ViewUtils.setCheckedSilently(
            binding.shareEmailSwitch, uiState.shareEmailStatus == PrivacySettingsState.CheckedStatus.CHECKED, showEmailListener
        )

        // The usage-data row is hidden entirely when showShareUsageData is false, independent of
        // its switch status.
        ViewUtils.setVisible(binding.shareUsageDataLinearLayout, uiState.showShareUsageData)
        binding.shareUsageDataSwitch.isEnabled = uiState.shareUsageDataStatus != PrivacySettingsState.CheckedStatus.UNKNOWN
        ViewUtils.setCheckedSilently(
            binding.shareUsageDataSwitch,
            uiState.shareUsageDataStatus == PrivacySettingsState.CheckedStatus.CHECKED,
            shareUsageDataListener
        )

        uiState.error.get(uiState)?.let {
            ErrorHandler.handleError(this, it)
        }
    }

    /**
     * The listeners are initialised at construction but read viewModel only when invoked, which
     * happens after onCreate has assigned it.
     */
    private val showEmailListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        viewModel.updateShareEmail(networkEid, isChecked)
    }

    private val shareUsageDataListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        viewModel.updateShareUsageData(networkEid, isChecked)
    }

    companion object {
        private const val NETWORK_EID = "NETWORK_EID"

        /**
         * JvmStatic exposes this as a static method to Java callers.
         */
        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String): Intent {
            return Intent(context, PrivacySettingsActivity::class.java)
                .putExtra(NETWORK_EID, networkEid)
        }
    }
}
