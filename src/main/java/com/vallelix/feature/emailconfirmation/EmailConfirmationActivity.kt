package com.vallelix.feature.emailconfirmation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.vallelix.usecase.ParseUrlForNavigationUseCase
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.spar.R

/**
 * Hosts the e-mail confirmation flow (graph res/xml/email_confirmation_graph.xml): enter an address, confirm
 * it, confirmed. Opened with a confirmation link it starts at the confirm step, which confirms the link's
 * address with its token; opened for a network it starts by asking for an address. It closes when the flow
 * is skipped or done.
 */
class EmailConfirmationActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelProviderFactory: ViewModelProvider.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate, so the factory is set before restored fragments ask for
        // view models.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_confirmation)

        // A link's network wins over the network extra; an unparsable link falls back to that
        // extra.
        val link = intent.getStringExtra(EXTRA_LINK)?.let(ParseUrlForNavigationUseCase::extractConfirmEmailCredentials)
        val networkEid = link?.networkEid ?: intent.getStringExtra(EXTRA_NETWORK_EID)
        // Without a network from either source there is nothing to confirm, so the activity closes
        // at once.
        if (networkEid == null) {
            finish()
            return
        }

        // Set on every creation: after a configuration change the controller restores its back stack onto it.
        val navController = (supportFragmentManager.findFragmentById(R.id.emailConfirmationNavHost) as NavHostFragment).navController
        navController.graph = navController.navInflater.inflate(R.xml.email_confirmation_graph).apply {
            // A link skips the address step; otherwise the graph's own start destination asks for
            // an address.
            if (link != null) setStartDestination(R.id.emailConfirmationFragment)
        }

        val viewModel = ViewModelProvider(this, viewModelProviderFactory)[EmailConfirmationViewModel::class.java]
        viewModel.observeUiState(this) { state ->
            if (state.close.get(state) != null) finish()
        }
        // Called on every creation, including after a configuration change, with the same network
        // and link.
        viewModel.start(networkEid, link)
    }

    companion object {
        /**
         * Intent extra keys; the factories below set exactly one of them.
         */
        private const val EXTRA_LINK = "EMAIL_CONFIRMATION_LINK"
        private const val EXTRA_NETWORK_EID = "NETWORK_EID"

        /** The flow for a confirmation link (ParseUrlForNavigationUseCase.extractConfirmEmailCredentials). */
        @JvmStatic
        fun getStartIntent(context: Context, link: String): Intent =
            Intent(context, EmailConfirmationActivity::class.java).putExtra(EXTRA_LINK, link)

        /** The flow that asks for an address to confirm in the network [networkEid]. */
        @JvmStatic
        fun getStartIntentForNetwork(context: Context, networkEid: String): Intent =
            Intent(context, EmailConfirmationActivity::class.java).putExtra(EXTRA_NETWORK_EID, networkEid)
    }
}
