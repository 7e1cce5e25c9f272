package com.vallelix.feature.groupselection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.util.NetworkColorUtils
import dagger.android.AndroidInjection
import kotlinx.parcelize.Parcelize
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityGroupSelectionBinding

/** Picks a group (or the whole network) to post to; subgroups open in the same list. */
class GroupSelectionActivity : AppCompatActivity() {

    /**
     * Returned under EXTRA_SELECTED. This activity itself only returns Group.
     */
    sealed class SelectedRecipientExtra : Parcelable {
        @Parcelize
        data class Group(val groupEid: String, val groupType: GroupType, val groupName: String) : SelectedRecipientExtra()

        /** People picked instead of a group. */
        @Parcelize
        data class User(val userEids: List<String>) : SelectedRecipientExtra()

        /** Several groups picked at once. */
        @Parcelize
        data class Groups(val groupEids: List<String>) : SelectedRecipientExtra()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dagger's Android injection is done before super.onCreate.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        val binding = ActivityGroupSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // An intent without a type leaves the toolbar without a title.
        val type = IntentCompat.getParcelableExtra(intent, EXTRA_TYPE, GroupSelectionCollectionType::class.java)
        binding.toolbar.title = type?.title
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Goes through the back dispatcher, so callbacks registered with it get the press before
        // the activity does.
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)

        val navController = (supportFragmentManager.findFragmentById(R.id.groupSelectionNavHost) as NavHostFragment).navController
        // Empty arguments mean no groupEid, so the first level lists the network and its groups.
        navController.setGraph(navController.navInflater.inflate(R.xml.group_selection_graph), bundleOf())
    }

    /** Returns [group] to the caller. */
    fun select(group: SelectedRecipientExtra.Group) {
        val peopleFilter = IntentCompat.getParcelableExtra(intent, EXTRA_TYPE, GroupSelectionCollectionType::class.java) == GroupSelectionCollectionType.PeopleFilter
        // Only in the people filter, the network's row is returned with "ALL_PEOPLE" as its eid.
        // All other picks are returned unchanged.
        val picked = if (peopleFilter && group.groupType == GroupType.NETWORK) group.copy(groupEid = "ALL_PEOPLE") else group
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SELECTED, picked))
        finish()
    }

    companion object {
        const val EXTRA_TYPE = "GROUP_SELECTION_TYPE"
        const val EXTRA_SELECTED = "SELECTED_RECIPIENT"

        /**
         * The type travels as a Parcelable, read back in onCreate and select.
         */
        fun getIntent(context: Context, type: GroupSelectionCollectionType): Intent =
            Intent(context, GroupSelectionActivity::class.java).putExtra(EXTRA_TYPE, type)
    }
}
