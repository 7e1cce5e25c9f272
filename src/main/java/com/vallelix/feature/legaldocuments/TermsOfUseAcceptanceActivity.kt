package com.vallelix.feature.legaldocuments

import android.content.Context
import android.content.Intent
import com.vallelix.feature.legaldocuments.usecase.GetTermsAndConditionsUseCase
import retrofit2.Response
import javax.inject.Inject

/**
 * The terms and conditions of a network, opened from [TosDialogFragment]: shows their text and
 * records their acceptance. Once accepted the terms are no longer pending on this device, nor are
 * forced terms shown again.
 */
class TermsOfUseAcceptanceActivity : LegalDocumentActivity() {

    @Inject
    lateinit var getTermsUseCase: GetTermsAndConditionsUseCase

    /**
     * Null until fetchText succeeds; the acceptance names these terms.
     */
    private var termsEid: String? = null

    override suspend fun fetchText(): String {
        // The suspend variant throws on failure, so load shows its retry button.
        val terms = getTermsUseCase.getRecentTerms(networkEid)
        termsEid = terms.eid
        return terms.text.orEmpty()
    }

    /**
     * Before a successful fetch, requireNotNull throws; accept reports that as an error.
     */
    override suspend fun postAcceptance(): Response<Unit> = api.acceptTerms(networkEid, requireNotNull(termsEid))

    override fun onAccepted() {
        // Both flags are kept only on this device, and only after the server has recorded the
        // acceptance.
        sharedStorageUtils.storeTermsPending(false)
        sharedStorageUtils.storeForceShowTermsAccepted(true)
    }

    companion object {
        /** [networkName] is the screen's title (the dialog passes the name of the terms). */
        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, networkName: String, hasNavigateBackEnabled: Boolean): Intent =
            intent(context, TermsOfUseAcceptanceActivity::class.java, networkEid, networkName, hasNavigateBackEnabled)
    }
}
