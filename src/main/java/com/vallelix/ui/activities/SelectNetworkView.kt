/*
 * Declares the callbacks a network-picker screen implements so its presenter can drive it:
 * navigation, logging out, loading and error states, listing networks, the terms and privacy
 * dialogs, and opening the password screen or a network's timeline.
 */
package com.vallelix.ui.activities

import com.vallelix.module.data.model.api.response.NetworkResponse

/** The network picker as [SelectNetworkPresenter] drives it. */
interface SelectNetworkView {
    fun navigateUp()
    fun logOut(error: Throwable?)
    fun setLoadingVisible(visible: Boolean)
    fun storeNetworkCount(networks: List<NetworkResponse>)
    fun showNetworks(networks: List<NetworkResponse>)
    fun onNetworksNotAvailable()
    fun hasCallingActivity(): Boolean
    fun updateNetworkColors(network: NetworkResponse)
    fun openSetPasswordActivity(network: NetworkResponse)
    fun storePendingTermsAvailable()
    fun displayTermsDialog(network: NetworkResponse)
    fun displayPrivacyDialog(network: NetworkResponse)
    fun openTimeline(network: NetworkResponse)
    fun showRetryLayout()
    fun showConnectionError()
    fun showAuthenticationError()
}
