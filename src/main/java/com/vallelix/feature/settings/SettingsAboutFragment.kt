/*
 * Shows the About section of the settings screen: the version label, a support link, open-source
 * licenses and an optional new-features entry. Dagger fills the injected fields in onAttach.
 * onViewCreated then wires the click handlers and two Rx subscriptions into one
 * CompositeDisposable, which onDestroyView clears. The active-network stream keeps supportUrl up
 * to date, so the support click can prefer a network-specific address over the string resource. On
 * development builds the version text is replaced by a multi-line diagnostics block built
 * synchronously. Last, if the host activity implements BridgeViewModel, the fragment sends its
 * title and toolbar settings through an activity-scoped bridge view model.
 */
package com.vallelix.feature.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.vallelix.Environment
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.storage.repository.user.UserRepository
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.view.FabState
import com.vallelix.util.NavigationUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.plusAssign
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.BuildConfig
import nl.vallelix.vallelix.databinding.FragmentSettingsAboutBinding

class SettingsAboutFragment : Fragment() {

    @Inject lateinit var networkRepository: NetworkRepositoryRx
    @Inject lateinit var featureToggleRepository: FeatureToggleRepository
    @Inject lateinit var localFeatureToggleRepository: LocalFeatureToggleRepository
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var environment: Environment
    @Inject lateinit var viewModelsFactory: ViewModelProvider.Factory

    private val binding: FragmentSettingsAboutBinding by ViewBindingDelegate(FragmentSettingsAboutBinding::inflate)

    /**
     * Stays null when the host context does not implement SettingsAboutListener, and then tapping
     * the new-features label does nothing.
     */
    private var listener: SettingsAboutListener? = null
    /**
     * Cleared rather than disposed in onDestroyView, so the same container can take new
     * subscriptions if the view is created again.
     */
    private val disposables = CompositeDisposable()

    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    /**
     * Holds the last customSupportUrl from the active network. It is null until the first
     * emission.
     */
    private var supportUrl: String? = null

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so every @Inject field is set before any later
        // lifecycle callback reads it.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        listener = context as? SettingsAboutListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViewModel()

        with(binding) {
            versionLayout.setOnLongClickListener {
                Toast.makeText(view.context, "v${BuildConfig.VERSION_CODE}", Toast.LENGTH_SHORT).show()
                true
            }

            // Because retry() resubscribes after every error, errors never reach subscribe(). Each
            // failure is reported through ErrorHandler and the stream restarts.
            disposables += networkRepository.observeActiveNetwork()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { network -> supportUrl = network.customSupportUrl }
                .doOnError { error -> ErrorHandler.handleError(requireActivity(), error) }
                .retry()
                .subscribe()

            supportLabel.setOnClickListener {
                // null and the empty string are handled alike. A network whose customSupportUrl is
                // "" falls back to CONTACT_SUPPORT_URL.
                val supportUrlString = supportUrl.takeIf { !it.isNullOrEmpty() } ?: getString(R.string.CONTACT_SUPPORT_URL)

                NavigationUtils.launchExternalUri(view.context, supportUrlString)
            }

            newFeaturesLabel.setOnClickListener {
                listener?.openNewFeaturesScreen()
            }

            // On error the stack trace is only printed, and the label and divider keep the
            // visibility set in the layout.
            disposables += featureToggleRepository.observeCombinedToggles()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { featureToggles ->
                        newFeaturesLabel.setVisible(featureToggles.isFeatureAnnouncementEnabled)
                        // The divider follows the label so that no separator is left standing
                        // alone when the entry is hidden.
                        newFeaturesDivider.root.setVisible(featureToggles.isFeatureAnnouncementEnabled)
                    },
                    Throwable::printStackTrace
                )

            // Set on every build. On development builds setDevBuildInfo overwrites this with the
            // full diagnostics text.
            versionNameLabel.text = BuildConfig.VERSION_NAME

            if (environment.isDevelopmentBuild) {
                with(versionNameLabel) {
                    setDevBuildInfo(this)
                }
            }

            licensesLabel.setOnClickListener {
                // The title is set before startActivity so the launched licenses screen shows it.
                OssLicensesMenuActivity.setActivityTitle(getString(R.string.LICENSES_TITLE))
                startActivity(Intent(requireContext(), OssLicensesMenuActivity::class.java))
            }
        }

        // Skipped when initViewModel found no BridgeViewModel host, so the host's toolbar is then
        // left unchanged.
        fragmentBridgeViewModel?.updateActivityConfiguration(R.id.aboutScreen, getActivityConfiguration())
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    interface SettingsAboutListener {
        fun openNewFeaturesScreen()
    }

    /**
     * The diagnostics lines are hard-coded and not translated, so the lint warning is suppressed.
     */
    @SuppressLint("SetTextI18n")
    private fun setDevBuildInfo(view: TextView) {
        TextViewCompat.setTextAppearance(view, R.style.SettingsItem_Aligned_Subitem_DevInfo)

        // These calls block until the data is available
        val apiVersion = localFeatureToggleRepository.getApiVersion().blockingGet()
        // Waits on the calling main thread for the first emission of the network stream, the same
        // stream subscribed in onViewCreated.
        val network = networkRepository.observeActiveNetwork().blockingFirst()
        // May be null. Each user field then appears as the text "null" in the output.
        val user = userRepository.getCurrentUser()

        // The empty strings become blank lines after joining. The last element is a List, so it
        // renders through its toString, for example [arm64-v8a, armeabi-v7a].
        val infoList = listOf(
            "Version:  ${BuildConfig.VERSION_NAME}",
            "Ver code: ${BuildConfig.VERSION_CODE}",
            "API ver:  $apiVersion",
            "DB ver:   ${BuildConfig.DATABASE_VERSION}",
            "", // blank line
            "Env name: ${environment.name}",
            "Env type: ${environment.type.name}",
            "", // blank line
            "Network:  ${network.name}",
            "Subdomain:${network.subdomain}",
            "Net eid:  ${network.eid}",
            "User:     ${user?.fullName}",
            "User eid: ${user?.eid}",
            "Pr email: ${user?.primaryEmail}",
            "DeviceID: ${sharedStorageUtils.getLastRegisteredDeviceId()}",
            "", // blank line
            "Flavor:   ${BuildConfig.FLAVOR}",
            "Debug:    ${BuildConfig.DEBUG}",
            "App id:   ${BuildConfig.APP_ID}",
            "WLA id:   ${BuildConfig.WLA_IDENTIFIER}",
            "", // blank line
            "Auth:     ${environment.authBaseUrl.trimUrl()}",
            "API:      ${environment.apiBaseUrl.trimUrl()}",
            "Emitter:  ${environment.emitterUrl.trimUrl()}",
            "", // blank line
            "ABIs supported by device: ",
            Build.SUPPORTED_ABIS.toList(),
        )

        // Written through binding rather than the view parameter, but in practice both point to
        // versionNameLabel.
        binding.versionNameLabel.text = infoList.joinToString("\n")
    }

    private fun String.trimUrl() = removePrefix("https://").removeSuffix("/")

    private fun initViewModel() {
        val host = requireActivity()
        // Scoped to the activity, so this fragment gets the same FragmentBridgeViewModel instance
        // as other fragments of that activity.
        val provider = ViewModelProvider(host, viewModelsFactory)

        if (host is BridgeViewModel) {
            fragmentBridgeViewModel = provider.get(FragmentBridgeViewModel::class.java)
        }
    }

    private fun getActivityConfiguration(): ActivityConfiguration {
        return ActivityConfiguration(getString(R.string.SETTINGS_ABOUT_TITLE), 4.0f, FabState.NONE, true)
    }

    companion object {
        @JvmField
        val FULL_TAG = SettingsAboutFragment::class.java.name
    }
}
