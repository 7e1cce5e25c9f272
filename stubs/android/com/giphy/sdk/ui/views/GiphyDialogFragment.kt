// Stand-in for the Giphy SDK (not served by the registries here): a plain dialog with a search field and
// the list of GIFs the app's backend serves (see GPHCore); a tap picks one.
package com.giphy.sdk.ui.views

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import com.giphy.sdk.core.GPHCore
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings

/**
 * Lists GIF titles from GPHCore.search, reloading on each edit of the search field, and reports
 * the term, a tapped GIF and dismissal to gifSelectionListener, always as content type gif.
 */
class GiphyDialogFragment : DialogFragment() {

    interface GifSelectionListener {
        fun didSearchTerm(term: String)
        fun onGifSelected(media: Media, searchTerm: String?, selectedContentType: GPHContentType)
        fun onDismissed(selectedContentType: GPHContentType)
    }

    var gifSelectionListener: GifSelectionListener? = null
    private var gifs: List<Media> = emptyList()
    private var term: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val search = EditText(context).apply { hint = "Search GIFs" }
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        val list = ListView(context).apply { this.adapter = adapter }
        fun load() = GPHCore.search(term) { found, _ ->
            gifs = found.orEmpty()
            adapter.clear()
            adapter.addAll(gifs.map { it.title ?: it.id })
        }
        search.doAfterTextChanged { term = it.toString(); gifSelectionListener?.didSearchTerm(term); load() }
        list.setOnItemClickListener { _, _, position, _ ->
            gifSelectionListener?.onGifSelected(gifs[position], term, GPHContentType.gif)
        }
        load()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(list)
        }
        return AlertDialog.Builder(context).setView(layout).create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        gifSelectionListener?.onDismissed(GPHContentType.gif)
    }

    companion object {
        /**
         * The settings are ignored here, unlike the Giphy SDK.
         */
        fun newInstance(settings: GPHSettings): GiphyDialogFragment = GiphyDialogFragment()
    }
}
