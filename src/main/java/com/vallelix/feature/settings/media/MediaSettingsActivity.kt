/*
 * Shows a settings screen with one switch for low data mode, whose state lives in
 * SharedStorageUtils. onCreate inflates the layout, injects dependencies, styles the toolbar,
 * reads the network identifier that getStartIntent put in the intent, then sets the switch from
 * storage and writes each later toggle straight back.
 */
package com.vallelix.feature.settings.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.vallelix.databinding.ActivityMediaSettingsBinding

class MediaSettingsActivity : AppCompatActivity() {

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var binding: ActivityMediaSettingsBinding
    private lateinit var networkEid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMediaSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Injection must finish before the switch setup below, which reads sharedStorageUtils;
        // reading that lateinit field earlier throws UninitializedPropertyAccessException.
        AndroidInjection.inject(this)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        // The !! throws a NullPointerException if the activity is started without this extra, so
        // it must be launched through getStartIntent.
        networkEid = intent.getStringExtra(NETWORK_EID)!!

        with(binding) {
            // The stored value is applied before the listener is attached, so setting the initial
            // state does not write it back to storage.
            enableLowDataModeSwitch.isChecked = sharedStorageUtils.isLowDataModeEnabled()
            enableLowDataModeSwitch.setOnCheckedChangeListener { _, isChecked ->
                sharedStorageUtils.storeLowDataModeEnabled(isChecked)
            }
        }
    }

    companion object {
        private const val NETWORK_EID = "NETWORK_EID"

        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String): Intent =
            Intent(context, MediaSettingsActivity::class.java).putExtra(NETWORK_EID, networkEid)
    }
}
