package com.vallelix.feature.journeys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import nl.vallelix.spar.R

/**
 * One journey (graph res/xml/journey_navigation.xml): its steps, the step pager and the
 * completion dialog. Its screens close it when the user leaves the journey.
 */
class JourneyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journey)
        val journeyEid = intent.getStringExtra(EXTRA_JOURNEY_EID)
        // Without a journey eid the activity closes at once.
        if (journeyEid == null) {
            finish()
            return
        }
        // Set on every creation: after a configuration change the controller restores its back stack onto it.
        val navController = (supportFragmentManager.findFragmentById(R.id.journeyNavHost) as NavHostFragment).navController
        // The graph's argument uses the extra's key, so the start destination reads "journeyEid".
        navController.setGraph(R.xml.journey_navigation, bundleOf(EXTRA_JOURNEY_EID to journeyEid))
    }

    companion object {
        private const val EXTRA_JOURNEY_EID = "journeyEid"

        fun getStartIntent(context: Context, journeyEid: String): Intent =
            Intent(context, JourneyActivity::class.java).putExtra(EXTRA_JOURNEY_EID, journeyEid)
    }
}
