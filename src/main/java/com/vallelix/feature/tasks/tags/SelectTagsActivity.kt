/*
 * Shows the network's tags in a multiple-choice ListView built in code, checks the eids the caller
 * passed in, and on Done returns the checked eids under the same extra key it was started with.
 * The tags load in lifecycleScope after onCreate returns. The tags field keeps their shown order,
 * so list positions map back to eids when Done is pressed.
 */
package com.vallelix.feature.tasks.tags

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.vallelix.module.data.model.domain.TagModel
import com.vallelix.storage.repository.tags.TagsRepository
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.vallelix.spar.R

/**
 * Picks tags of the network to filter tasks by: the network's tags with the preselected ones checked;
 * "done" returns the checked eids as [SELECTED_TAG_EID_LIST].
 */
class SelectTagsActivity : AppCompatActivity() {

    @Inject lateinit var tagsRepository: TagsRepository
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var listView: ListView
    private var tags: List<TagModel> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        listView = ListView(this).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        setContentView(listView)
        setTitle(R.string.TITLE_TAGS)
        val selected = intent.getStringArrayListExtra(SELECTED_TAG_EID_LIST).orEmpty()
        // With no network eid the activity finishes at once, without setting a result.
        val networkEid = sharedStorageUtils.networkEid ?: return finish()
        lifecycleScope.launch {
            val all = tagsRepository.get(networkEid)
            // true sorts above false and the sort is stable, so tags a, b, c with c selected are
            // listed as c, a, b.
            tags = if (intent.getBooleanExtra(SELECTED_FIRST, false)) all.sortedByDescending { it.eid in selected } else all
            listView.adapter = ArrayAdapter(
                this@SelectTagsActivity,
                android.R.layout.simple_list_item_multiple_choice,
                tags.map { it.recommended?.name ?: it.eid }
            )
            // Checks are set after the adapter, so row i matches tags[i].
            tags.forEachIndexed { i, tag -> listView.setItemChecked(i, tag.eid in selected) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.check_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.actionDone) return super.onOptionsItemSelected(item)
        // Before the load finishes tags is empty, so Done returns an empty list.
        val checked = tags.filterIndexed { i, _ -> listView.isItemChecked(i) }.map { it.eid }
        setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(SELECTED_TAG_EID_LIST, ArrayList(checked)))
        finish()
        return true
    }

    companion object {
        const val SELECTED_TAG_EID_LIST = "SELECTED_TAG_EID_LIST"
        private const val SELECTED_FIRST = "SELECTED_FIRST"

        /** [selectedFirst]: the preselected tags are listed first. */
        fun newIntent(context: Context, selectedTagEids: ArrayList<String>, selectedFirst: Boolean): Intent =
            Intent(context, SelectTagsActivity::class.java)
                .putStringArrayListExtra(SELECTED_TAG_EID_LIST, selectedTagEids)
                .putExtra(SELECTED_FIRST, selectedFirst)
    }
}
