/*
 * Shows a dialog for choosing the backend environment and labels a non-production one on the
 * launcher screen. The dialog lists the environments the repository offers, plus a final custom
 * entry that asks for a base URL. Any pick ends in choose, which stores it, rebuilds the
 * application's Dagger component and restarts LauncherActivity as a fresh task. The stored choice
 * lives in the private preferences file that repository opens on each call.
 */
package com.vallelix

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.vallelix.ui.activities.LauncherActivity
import nl.vallelix.spar.R

/**
 * The backend environment chooser on the launcher screen, and the label that shows a
 * non-production environment there.
 */
object EnvironmentBridge {
    private const val TAG = "EnvironmentChooser"

    @JvmStatic
    fun launch(fragmentManager: FragmentManager) {
        EnvironmentChooserDialogFragment().show(fragmentManager, TAG)
    }

    @JvmStatic
    fun setEnvironmentInfo(activity: Activity, environment: Environment) {
        // Layouts without this label view are left alone.
        val label = activity.findViewById<TextView>(R.id.environment_info) ?: return
        label.text = activity.getString(R.string.ENVIRONMENT_INFO, environment.name, environment.apiBaseUrl)
        // Only PRODUCTION is hidden; the text is set either way.
        label.isVisible = environment.isDevelopmentBuild
    }

    internal fun repository(context: Context) =
        EnvironmentRepository(context.getSharedPreferences("VallelixSharedPreferences", Context.MODE_PRIVATE))

    /** Lists the environments; a choice is stored, the graph rebuilt and the launcher restarted. */
    class EnvironmentChooserDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val repository = repository(requireContext())
            val environments = repository.availableEnvironments()
            // names has one entry more than environments, so the index equal to environments.size
            // is the custom entry: with no custom URL stored, that is index 2 of Production,
            // Staging, Custom.
            val names = environments.map { it.name } + getString(R.string.ENVIRONMENT_CUSTOM)
            return AlertDialog.Builder(requireContext())
                .setTitle(R.string.ENVIRONMENT_CHOOSER_TITLE)
                .setItems(names.toTypedArray()) { _, which ->
                    if (which < environments.size) choose(requireActivity(), environments[which]) else askCustomUrl(requireActivity())
                }
                .create()
        }

        private fun askCustomUrl(activity: Activity) {
            val input = EditText(activity).apply { hint = "http://127.0.0.1:8080/" }
            AlertDialog.Builder(activity)
                .setTitle(R.string.ENVIRONMENT_CUSTOM)
                .setView(input)
                .setPositiveButton(R.string.ALERTVIEW_BUTTON_OK) { _, _ ->
                    val url = input.text.toString().trim()
                    // Blank input changes nothing; custom adds a missing trailing slash.
                    if (url.isNotEmpty()) choose(activity, EnvironmentRepository.custom(url))
                }
                .show()
        }

        private fun choose(activity: Activity, environment: Environment) {
            // The choice is stored with commit before initComponent, so it is on disk before the
            // new graph is built.
            repository(activity).storeEnvironment(environment)
            (activity.application as VallelixApplication).initComponent()
            // CLEAR_TASK with NEW_TASK finishes every activity of the current task, so no screen
            // from the old graph stays.
            activity.startActivity(
                Intent(activity, LauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
