package com.vallelix.feature.legaldocuments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.VallelixServiceCo
import com.vallelix.error.ErrorHandler
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import nl.vallelix.vallelix.databinding.ActivityLegalDocumentBinding
import retrofit2.HttpException
import retrofit2.Response
import javax.inject.Inject

/**
 * A network's legal document that the user must accept before the network opens: shows the text
 * fetched from the server and posts the acceptance. Accepting ends the screen with RESULT_OK and
 * the network's eid in [EXTRA_NETWORK_EID], so the network picker opens the network; leaving
 * without accepting ends it with RESULT_CANCELED.
 */
abstract class LegalDocumentActivity : AppCompatActivity() {

    @Inject
    lateinit var api: VallelixServiceCo

    @Inject
    lateinit var apiErrorMapper: ApiErrorMapper

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var binding: ActivityLegalDocumentBinding

    /**
     * Throws when the screen was started without the extra; intent always sets it.
     */
    protected val networkEid: String
        get() = requireNotNull(intent.getStringExtra(EXTRA_NETWORK_EID))

    /** Fetches the document and keeps what its acceptance needs; returns the text to show. */
    protected abstract suspend fun fetchText(): String

    /** Posts the acceptance of the document fetched. */
    protected abstract suspend fun postAcceptance(): Response<Unit>

    /** Remembers the acceptance on the device once the server has recorded it. */
    protected abstract fun onAccepted()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fields are injected before super.onCreate, so they are set before anything restored
        // there can use them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityLegalDocumentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = intent.getStringExtra(EXTRA_TITLE)
        // The up arrow shows unless the caller passes false; false is also the default when the
        // extra is absent.
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_NAVIGATE_BACK, true))
        binding.legalDocumentAcceptButton.setOnClickListener { accept() }
        binding.legalDocumentRetryButton.setOnClickListener { load() }
        // Runs on every onCreate, so a recreated screen fetches the document again.
        load()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    private fun load() {
        binding.legalDocumentRetryLayout.isVisible = false
        binding.legalDocumentProgress.isVisible = true
        lifecycleScope.launch {
            try {
                // Subclasses keep here what postAcceptance needs. Accepting before a fetch
                // succeeded makes their requireNotNull throw, and accept's catch shows that as an
                // error.
                binding.legalDocumentText.text = fetchText()
                binding.legalDocumentContent.isVisible = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The retry button stays visible until load is called again.
                binding.legalDocumentRetryLayout.isVisible = true
                ErrorHandler.handleError(this@LegalDocumentActivity, apiErrorMapper.map(e))
            } finally {
                binding.legalDocumentProgress.isVisible = false
            }
        }
    }

    private fun accept() {
        // Disabled so that a second tap cannot post the acceptance twice; re-enabled only on
        // failure.
        binding.legalDocumentAcceptButton.isEnabled = false
        binding.legalDocumentProgress.isVisible = true
        lifecycleScope.launch {
            try {
                val response = postAcceptance()
                // A non-2xx response goes through the same error path as a thrown failure.
                // onAccepted and the OK result therefore follow only a recorded acceptance.
                if (!response.isSuccessful) throw HttpException(response)
                onAccepted()
                setResult(RESULT_OK, Intent().putExtra(EXTRA_NETWORK_EID, networkEid))
                finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.legalDocumentAcceptButton.isEnabled = true
                ErrorHandler.handleError(this@LegalDocumentActivity, apiErrorMapper.map(e))
            } finally {
                binding.legalDocumentProgress.isVisible = false
            }
        }
    }

    companion object {
        /** The network whose document is shown; also the result's extra. */
        const val EXTRA_NETWORK_EID = "NETWORK_EID"
        /**
         * Private: only intent sets the title and back extras.
         */
        private const val EXTRA_TITLE = "TITLE"
        private const val EXTRA_NAVIGATE_BACK = "NAVIGATE_BACK"

        /**
         * Subclasses call this with their own class as type, so every start carries all three
         * extras.
         */
        internal fun intent(context: Context, type: Class<out LegalDocumentActivity>, networkEid: String, title: String, navigateBack: Boolean) =
            Intent(context, type)
                .putExtra(EXTRA_NETWORK_EID, networkEid)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_NAVIGATE_BACK, navigateBack)
    }
}
