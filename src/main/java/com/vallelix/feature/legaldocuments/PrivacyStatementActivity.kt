package com.vallelix.feature.legaldocuments

import android.content.Context
import android.content.Intent
import com.vallelix.module.data.model.api.request.PrivacyStatementAcceptanceRequest
import nl.vallelix.spar.R
import retrofit2.Response

/**
 * A network's privacy statement, shown when the user has yet to accept its current version:
 * accepting records it on the server and, per version, on this device.
 */
class PrivacyStatementActivity : LegalDocumentActivity() {

    /**
     * Null until fetchText succeeds; the acceptance names this version.
     */
    private var version: Int? = null

    override suspend fun fetchText(): String {
        val statement = api.getPrivacyStatement(networkEid)
        version = statement.version
        // A statement without text shows as empty.
        return statement.text.orEmpty()
    }

    /**
     * Before a successful fetch, requireNotNull throws; accept reports that as an error.
     */
    override suspend fun postAcceptance(): Response<Unit> =
        api.acceptPrivacyStatement(networkEid, PrivacyStatementAcceptanceRequest(requireNotNull(version)))

    override fun onAccepted() {
        // Stored per version, so a later statement version is asked again.
        sharedStorageUtils.storePrivacyStatementAcceptedLocally(requireNotNull(version))
    }

    companion object {
        /**
         * Static for Java callers. The title is formatted with the network's name, and back
         * navigation is always offered.
         */
        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, networkName: String): Intent =
            intent(
                context, PrivacyStatementActivity::class.java, networkEid,
                context.getString(R.string.PRIVACY_STATEMENT_TITLE, networkName), true
            )
    }
}
