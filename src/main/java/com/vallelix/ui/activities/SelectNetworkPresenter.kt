/*
 * Drives a network-picker screen. It loads the user's networks, optionally opens the only one by
 * itself, and when a network is chosen it fetches that network's details, clears state kept for
 * the network used before, and sends the view to a password, terms, privacy or timeline screen.
 * The view is held only between bind and unbind. Repository callbacks re-read the current view, so
 * results that arrive after unbind do not reach a view. Errors from both requests go through one
 * handler that maps connection, token and grant failures to messages or logout, and anything else
 * to a retry layout.
 */
package com.vallelix.ui.activities

import com.vallelix.feature.activitycontrol.LockoutRepository
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.module.data.model.error.AuthenticationError
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.storage.repository.network.NetworkRepository
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.Logger
import com.vallelix.util.SharedStorageUtils
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SelectNetworkPresenter @Inject constructor(
    private val networkRepository: NetworkRepository,
    private val sharedStorageUtils: SharedStorageUtils,
    private val logger: Logger,
    private val analyticsWrapper: AnalyticsWrapper,
    private val lockoutRepository: LockoutRepository,
    private val taskSortAndFilterRepository: TaskSortAndFilterRepository,
    private val chatRepository: ChatRepository
) {
    private var view: SelectNetworkView? = null
    /**
     * Blocks overlapping network requests in onNetworkSelected; both getNetwork callbacks set it
     * back to true.
     */
    private var isInteractionEnabled = true
    private var isAutoRedirectEnabled = false
    /**
     * Becomes true once the first network list request finishes, whether it succeeds or fails, so
     * that a later bind does not load the list again.
     */
    private var isInitialized = false
    /**
     * Network eid received by onPreconditionResult while no view was bound; bind replays it once
     * the list has loaded.
     */
    private var networkEidToSelect: String? = null
    /**
     * Scope that runs the sort and filter reset; it is replaced on each reset and cancelled on
     * unbind.
     */
    private var scope: CoroutineScope? = null

    fun setProperties(isAutoRedirectEnabled: Boolean) {
        this.isAutoRedirectEnabled = isAutoRedirectEnabled
    }

    /**
     * The first bind loads the networks. Later binds skip the reload and instead select any
     * network that was deferred while unbound.
     */
    fun bind(view: SelectNetworkView) {
        this.view = view
        logger.tag = "SelectNetworkPresenter"
        if (!isInitialized) {
            loadNetworks()
        } else {
            networkEidToSelect?.let { onNetworkSelected(it) }
        }
    }

    fun unbind() {
        view = null
        // Cancelling the scope stops a sort and filter reset that may still be running.
        scope?.cancel()
    }

    fun onRetryClicked() {
        loadNetworks()
    }

    fun onHomeClicked() {
        view?.navigateUp()
    }

    fun onLogoutClicked() {
        Logger.logBreadcrumbs("SelectNetworkPresenter", "SelectNetworkPresenter onLogoutClick()")
        view?.logOut(null)
    }

    /**
     * Does nothing when no view is bound. Both callbacks check the presenter's current view rather
     * than the one captured here.
     */
    fun loadNetworks() {
        view?.run {
            setLoadingVisible(true)
            networkRepository.getNetworks({ networks ->
                this@SelectNetworkPresenter.view?.run {
                    // Only set when a view is still bound, so a result that arrives after unbind
                    // leaves this false and the next bind loads again.
                    isInitialized = true
                    setLoadingVisible(false)
                    onNetworksLoaded(this, networks)
                }
            }, { throwable ->
                this@SelectNetworkPresenter.view?.run {
                    isInitialized = true
                    setLoadingVisible(false)
                    handleError(throwable)
                }
            })
        }
    }

    /**
     * Ignored when no view is bound or a network request is already in flight.
     */
    fun onNetworkSelected(selectedNetworkEid: String) {
        view?.run {
            if (isInteractionEnabled) {
                setLoadingVisible(true)
                isInteractionEnabled = false
                networkRepository.getNetwork(selectedNetworkEid, { network ->
                    isInteractionEnabled = true
                    // Runs whether or not a view is bound, clearing state tied to the previous
                    // network before the new one is routed.
                    resetNetworkSpecificThings()
                    this@SelectNetworkPresenter.view?.run {
                        setLoadingVisible(false)
                        onSelectedNetworkLoaded(this, network)
                    }
                }, { throwable ->
                    isInteractionEnabled = true
                    this@SelectNetworkPresenter.view?.run {
                        setLoadingVisible(false)
                        handleError(throwable)
                    }
                })
            }
        }
    }

    private fun resetNetworkSpecificThings() {
        resetKviData()
        lockoutRepository.reset()
        resetSortAndFilterOptions()
        chatRepository.clearSilently()
    }

    private fun resetSortAndFilterOptions() {
        // Cancels a reset that is still running, then starts a new one on a fresh Job. Exceptions
        // from the reset are caught and ignored, so a failed reset does not affect the network
        // switch.
        scope?.cancel()
        scope = CoroutineScope(Job()).also {
            it.launch {
                try {
                    taskSortAndFilterRepository.reset()
                } catch (ex: Exception) {
                }
            }
        }
    }

    private fun resetKviData() {
        analyticsWrapper.clearAll()
    }

    /**
     * If a view is bound, the network is selected at once.
     */
    fun onPreconditionResult(networkEid: String) {
        if (view == null) {
            // No view bound yet; the network is selected once a view is bound again
            networkEidToSelect = networkEid
        } else {
            onNetworkSelected(networkEid)
        }
    }

    private fun onNetworksLoaded(
        view: SelectNetworkView,
        networks: List<NetworkResponse>
    ) {
        view.storeNetworkCount(networks)
        view.showNetworks(networks)

        // An empty list still goes through storeNetworkCount and showNetworks before the view is
        // told that no networks are available.
        if (networks.isEmpty()) {
            view.onNetworksNotAvailable()
        } else if (shouldAutoRedirect(view, networks)) {
            onNetworkSelected(networks[0].eid) // if auto-redirecting, only open first network
        }
    }

    /**
     * Auto-redirect needs the flag from setProperties, exactly one network, and no calling
     * activity. For example, two networks, or a screen started for a result, keeps the list on
     * screen.
     */
    private fun shouldAutoRedirect(view: SelectNetworkView, networks: List<NetworkResponse>) =
        isAutoRedirectEnabled && networks.size == 1 && !view.hasCallingActivity()

    private fun onSelectedNetworkLoaded(view: SelectNetworkView, network: NetworkResponse) {
        view.updateNetworkColors(network)

        // Branch order sets the priority: temporary password, then pending terms, then forced
        // terms, then privacy. A network with both a pending terms and a privacy precondition
        // shows only the terms dialog.
        when {
            hasResetTemporaryPasswordPrecondition(network) -> view.openSetPasswordActivity(network)
            hasTermsAndConditionsPrecondition(network) -> {
                view.storePendingTermsAvailable()
                view.displayTermsDialog(network)
            }
            shouldForceShowTermsAndConditions(network) -> {
                view.storePendingTermsAvailable()
                view.displayTermsDialog(network)
            }
            hasPrivacyStatementPrecondition(network) -> {
                // A pending privacy precondition whose current version is already accepted locally
                // goes straight to the timeline.
                if (!isPrivacyStatementAcceptedLocally(network)) {
                    view.displayPrivacyDialog(network)
                } else {
                    view.openTimeline(network)
                }
            }
            else -> view.openTimeline(network)
        }
    }

    /**
     * ApiError and AuthenticationError are split further by code. Any other throwable is reported
     * and shows the retry layout.
     */
    private fun handleError(throwable: Throwable) {
        when (throwable) {
            is ApiError -> handleApiError(throwable)
            is AuthenticationError -> handleAuthenticationError(throwable)
            else -> {
                logger.report(throwable = throwable)
                view?.showRetryLayout()
            }
        }
    }

    private fun handleApiError(error: ApiError) {
        when (error.code) {
            ApiError.Code.NO_CONNECTION -> view?.showConnectionError()
            ApiError.Code.INVALID_TOKEN -> {
                Logger.logBreadcrumbs("SelectNetworkPresenter", "SelectNetworkPresenter handleError() INVALID_TOKEN")
                // Shows the authentication error and then logs out, passing the error along.
                view?.showAuthenticationError()
                view?.logOut(error)
            }
            else -> {
                logger.report(throwable = error)
                view?.showRetryLayout()
            }
        }
    }

    private fun handleAuthenticationError(error: AuthenticationError) {
        when (error.error) {
            AuthenticationError.Type.INVALID_GRANT -> {
                Logger.logBreadcrumbs("SelectNetworkPresenter", "SelectNetworkPresenter handleError() INVALID_GRANT")
                view?.showAuthenticationError()
                view?.logOut(error)
            }
            else -> {
                logger.report(throwable = error)
                view?.showRetryLayout()
            }
        }
    }

    private fun hasTermsAndConditionsPrecondition(network: NetworkResponse): Boolean {
        return network.endUserMetaData.pendingTermsAndConditionsPrecondition != null
    }

    private fun hasPrivacyStatementPrecondition(network: NetworkResponse): Boolean {
        return network.endUserMetaData.pendingPrivacyStatementPrecondition != null
    }

    private fun hasResetTemporaryPasswordPrecondition(network: NetworkResponse): Boolean {
        return network.endUserMetaData.resetTemporaryPasswordPrecondition != null
    }

    private fun shouldForceShowTermsAndConditions(network: NetworkResponse): Boolean {
        // A missing features object or a null flag counts as disabled. Forced terms then apply
        // only while local storage has no recorded acceptance.
        val isTermsAtLoginFeatureEnabled = network.features?.termsAtLogin ?: false
        return isTermsAtLoginFeatureEnabled && !sharedStorageUtils.isForceShowTermsAccepted()
    }

    private fun isPrivacyStatementAcceptedLocally(network: NetworkResponse): Boolean {
        // The version may be null; it is passed to the storage check unchanged.
        val privacyStatementVersion = network.privacyStatement?.version
        return sharedStorageUtils.isPrivacyStatementAcceptedLocally(privacyStatementVersion)
    }
}
