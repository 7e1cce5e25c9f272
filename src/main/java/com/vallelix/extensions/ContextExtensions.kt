package com.vallelix.extensions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import nl.vallelix.spar.R

/** Starts the intent, or tells the user that no app on the device can open it. */
fun Context.startActivityOrInform(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Only a missing handler is caught. Other failures of startActivity still propagate.
        Toast.makeText(this, getString(R.string.ERROR_NO_APP_TO_OPEN), Toast.LENGTH_LONG).show()
    }
}

/** [Context.startActivityOrInform] from a fragment. */
fun androidx.fragment.app.Fragment.startActivityOrInform(intent: Intent) = requireContext().startActivityOrInform(intent)
