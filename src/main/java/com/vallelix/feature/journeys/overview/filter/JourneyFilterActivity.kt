/*
 * Lets the user choose between TO_COMPLETE and COMPLETED journeys. The incoming filter checks its
 * radio button, and a tap on either button returns that status as RESULT_OK and closes the screen.
 */
package com.vallelix.feature.journeys.overview.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.module.data.model.domain.JourneyStatus
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityJourneyFilterBinding

/** Picks the journeys to show: to complete or completed. The current one comes and the chosen one goes back as "journey_filter". */
class JourneyFilterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityJourneyFilterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.JOURNEYS_FILTER_TITLE)
        @Suppress("DEPRECATION")
        when (intent.getSerializableExtra(EXTRA_FILTER) as JourneyStatus?) {
            JourneyStatus.TO_COMPLETE -> binding.radioToComplete.isChecked = true
            JourneyStatus.COMPLETED -> binding.radioCompleted.isChecked = true
            null -> Unit
        }
        binding.radioToComplete.setOnClickListener { choose(JourneyStatus.TO_COMPLETE) }
        binding.radioCompleted.setOnClickListener { choose(JourneyStatus.COMPLETED) }
    }

    private fun choose(status: JourneyStatus) {
        // Written under the key it is read from; leaving without a tap sets no result, so the
        // caller gets RESULT_CANCELED.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_FILTER, status))
        finish()
    }

    private companion object {
        const val EXTRA_FILTER = "journey_filter"
    }
}
