/*
 * Hosts a Compose screen that lists roles from a RolesViewModel and returns the chosen role's key
 * and name to the caller as an activity result. onCreate injects dependencies, colours the status
 * bar, creates the view model from the injected factory, sets the Compose content, and then asks
 * the view model to load roles. Injection must come before initViewModel because that step reads
 * the factory. The activity itself is handed to the Compose content. setResult and handleEvents
 * are internal so that code in this module can call them.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import com.vallelix.feature.integrations.role.RolesUiModel
import com.vallelix.feature.integrations.role.RolesUiState
import com.vallelix.feature.integrations.role.RolesViewModel
import com.vallelix.ui.compose.theme.VallelixTheme
import com.vallelix.util.NetworkColorUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.spar.R

@Suppress("LateInit")
class SelectRoleActivity : AppCompatActivity() {

    /**
     * Filled in by AndroidInjection in onCreate; reading it before that throws.
     */
    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private lateinit var viewModel: RolesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidInjection.inject(this)
        NetworkColorUtils.setStatusBarColor(this)
        initViewModel()
        setContentView(
            ComposeView(this).apply {
                setContent { ContentContainer() }
            }
        )
        viewModel.loadRoles()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button goes through onBackPressed, so it gets the same slide-back
        // animation.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applied after super so that the closing transition uses the slide-back animations.
        overridePendingTransition(
            R.anim.activity_slide_back_in,
            R.anim.activity_slide_back_out
        )
    }

    private fun initViewModel() {
        // The view model is scoped to this activity through ViewModelProvider, so it outlives
        // configuration changes.
        viewModel = ViewModelProvider(this, viewModelsFactory).get(RolesViewModel::class.java)
    }

    @Composable
    private fun ContentContainer() {
        VallelixTheme {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colors.background
            ) {
                ContentContainerContent(activity = this@SelectRoleActivity)
            }
        }
    }

    /**
     * Puts the role key and name under two fixed extra keys, which the caller must read back by
     * the same strings. Sets RESULT_OK but does not finish the activity.
     */
    internal fun setResult(role: RolesUiModel) {
        val intent = Intent().apply {
            putExtra("SELECT_ROLE_ACTIVITY_RESULT_KEY", role.key)
            putExtra("SELECT_ROLE_ACTIVITY_RESULT_NAME", role.name)
        }
        setResult(RESULT_OK, intent)
    }

    /**
     * Shows a generic error toast only when event.error.get(event) returns a non-null value.
     * Returns Unit in that case and null otherwise.
     */
    internal fun handleEvents(event: RolesUiState): Unit? {
        return event.error.get(event)?.let {
            Toast.makeText(this, R.string.GENERAL_ERROR_DESCRIPTION, Toast.LENGTH_LONG).show()
        }
    }

    companion object {

        /**
         * Request code for callers that start this screen for a result.
         */
        const val SELECT_ROLE_REQUEST_CODE = 503

        @JvmStatic
        fun getStartIntent(context: Context): Intent {
            return Intent(context, SelectRoleActivity::class.java)
        }
    }
}
