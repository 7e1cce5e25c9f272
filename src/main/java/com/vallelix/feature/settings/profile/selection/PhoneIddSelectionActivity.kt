/*
 * Builds the country list in onCreate from libphonenumber's supported regions. Each region is
 * paired with its display name and "+" plus its calling code, and the pairs are sorted by name.
 * List positions match the indexes of `countries`, so a tap maps straight to its code. The code
 * passed in is shown as checked. A tap returns RESULT_OK, echoes back the caller's view id and
 * finishes. The extras keys are private, so callers build the intent with getStartIntent.
 */
package com.vallelix.feature.settings.profile.selection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale
import nl.vallelix.spar.R

/**
 * Chooses a country calling code for a phone entry: every country with its code, the current one
 * checked. The result names the entry's view ("calling_view_id") and the code ("selected_country", e.g. "+31").
 */
class PhoneIddSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.SETTINGS_CONTACT_IDD_TITLE)
        val phoneNumberUtil = PhoneNumberUtil.createInstance(this)
        val countries = phoneNumberUtil.supportedRegions
            .map { region -> Locale("", region).displayCountry to "+" + phoneNumberUtil.getCountryCodeForRegion(region) }
            .sortedBy { it.first }
        val list = ListView(this).apply {
            // The id lets the framework save and restore the list's view state.
            id = R.id.phoneIddList
            choiceMode = ListView.CHOICE_MODE_SINGLE
            adapter = ArrayAdapter(
                this@PhoneIddSelectionActivity,
                android.R.layout.simple_list_item_single_choice,
                countries.map { "${it.first} (${it.second})" }
            )
        }
        // Several countries share a code, such as "+1", so only the first match in name order is
        // checked. A null or unknown code leaves nothing checked.
        val selected = countries.indexOfFirst { it.second == intent.getStringExtra(EXTRA_SELECTED_COUNTRY) }
        if (selected >= 0) list.setItemChecked(selected, true)
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(
                RESULT_OK,
                Intent().putExtra(EXTRA_CALLING_VIEW_ID, intent.getIntExtra(EXTRA_CALLING_VIEW_ID, -1))
                    .putExtra(EXTRA_SELECTED_COUNTRY, countries[position].second)
            )
            finish()
        }
        setContentView(list)
    }

    companion object {
        private const val EXTRA_CALLING_VIEW_ID = "calling_view_id"
        private const val EXTRA_SELECTED_COUNTRY = "selected_country"

        @JvmStatic
        fun getStartIntent(context: Context, callingViewId: Int, selectedCountryCode: String?): Intent =
            Intent(context, PhoneIddSelectionActivity::class.java)
                .putExtra(EXTRA_CALLING_VIEW_ID, callingViewId)
                .putExtra(EXTRA_SELECTED_COUNTRY, selectedCountryCode)
    }
}
