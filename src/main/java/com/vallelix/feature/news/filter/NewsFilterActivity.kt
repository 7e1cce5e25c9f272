/*
 * Lets the user pick one of the three news list filters on a toolbar screen and hands the pick
 * back to the caller as an activity result. The filter in force comes in as a serializable extra,
 * under the same key the result uses, and its button starts checked. Tapping any button sets
 * RESULT_OK with that filter and closes the screen. Leaving by the up arrow sets no result.
 */
package com.vallelix.feature.news.filter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.feature.news.list.NewsListFilterState
import com.vallelix.util.NetworkColorUtils
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityNewsFilterBinding

/** Picks the news list's filter: the one in force (extra "news_filter") is checked; the one picked is the result. */
class NewsFilterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityNewsFilterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.NEWS_FILTER_TITLE)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)

        val buttons = mapOf(
            NewsListFilterState.PUBLISHED to binding.filterPublished,
            NewsListFilterState.SCHEDULED to binding.filterScheduled,
            NewsListFilterState.DRAFT to binding.filterDraft,
        )
        // When the extra is missing, current is null and the map lookup finds no button, so no
        // button starts checked.
        @Suppress("DEPRECATION")
        val current = intent.getSerializableExtra(EXTRA_FILTER) as NewsListFilterState?
        buttons[current]?.isChecked = true
        buttons.forEach { (filter, button) ->
            button.setOnClickListener {
                // The result extra is the enum value itself, which is serializable, so the caller
                // reads it back under the same key.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_FILTER, filter))
                finish()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_FILTER = "news_filter"

        fun newIntent(context: Context) = Intent(context, NewsFilterActivity::class.java)
    }
}
