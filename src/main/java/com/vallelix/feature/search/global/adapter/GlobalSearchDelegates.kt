/*
 * Adapter delegates that draw the rows of the global search lists, plus the diff callback that
 * compares two versions of a list. Text rows (section titles, "show all", feedback and "search
 * for") share GlobalSearchTextDelegate, which matches an item by its class and takes the view type
 * from that class. Result rows and typed suggestions share GlobalSearchItemDelegate, which unwraps
 * a suggestion to its SearchItemUiModel. Taps leave through the callbacks given at construction;
 * the delegates keep no other state.
 */
package com.vallelix.feature.search.global.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.getInflater
import com.vallelix.extensions.setVisible
import com.vallelix.feature.search.global.GlobalSearchFeedbackUiModel
import com.vallelix.feature.search.global.SearchItemUiModel
import com.vallelix.feature.search.global.SearchQueryHeaderUiModel
import com.vallelix.feature.search.global.SearchShowAllSectionUiModel
import com.vallelix.feature.search.global.SearchSuggestionUiModel
import com.vallelix.feature.search.global.SearchTitleSectionUiModel
import com.vallelix.feature.search.global.SearchUiModel
import nl.vallelix.spar.R

/** A one-line row of the global search lists: [text] of the item, a tap runs [onClick] with it (none if null). */
abstract class GlobalSearchTextDelegate<T : Any>(
    private val type: Class<T>,
    private val onClick: ((T) -> Unit)?,
    private val text: (View, T) -> String,
) : AdapterDelegate<T, RecyclerView.ViewHolder> {

    /**
     * The view type is the row class's hash, so each row class gets its own holders.
     */
    override fun getViewType(): Int = type.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = type.isInstance(item)

    /**
     * The layout's root is cast to a TextView when bound, so it must be one.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(parent.context.getInflater().inflate(R.layout.item_global_search_text, parent, false)) {}

    override fun onBindViewHolder(item: T, holder: RecyclerView.ViewHolder) {
        (holder.itemView as TextView).text = text(holder.itemView, item)
        // A null onClick sets a null listener, which clears any listener left from an earlier bind
        // of a recycled view.
        holder.itemView.setOnClickListener(onClick?.let { click -> View.OnClickListener { click(item) } })
    }
}

/**
 * Section titles show their text and take no taps.
 */
class GlobalSearchTitleSectionDelegate :
    GlobalSearchTextDelegate<SearchTitleSectionUiModel>(SearchTitleSectionUiModel::class.java, null, { _, item -> item.title })

/**
 * A tap passes only the section's type.
 */
class GlobalSearchShowAllDelegate(onClick: (SearchItemUiModel.SearchItemType) -> Unit) :
    GlobalSearchTextDelegate<SearchShowAllSectionUiModel>(SearchShowAllSectionUiModel::class.java, { onClick(it.searchItemType) }, { _, item -> item.title })

class GlobalSearchFeedbackDelegate(onClick: () -> Unit) :
    GlobalSearchTextDelegate<GlobalSearchFeedbackUiModel>(GlobalSearchFeedbackUiModel::class.java, { onClick() }, { view, _ -> view.context.getString(R.string.SEARCH_FEEDBACK) })

/**
 * The text is the SEARCH_FOR_QUERY format filled with the query, and a tap gives that query.
 */
class SearchSuggestionQueryHeaderDelegate(onClick: (String) -> Unit) :
    GlobalSearchTextDelegate<SearchQueryHeaderUiModel>(SearchQueryHeaderUiModel::class.java, { onClick(it.query) }, { view, item -> view.context.getString(R.string.SEARCH_FOR_QUERY, item.query) })

/** A result row (picture, title, subtitle, text); a tap gives the result and its position to [onClick]. */
open class GlobalSearchItemDelegate(private val onClick: (SearchItemUiModel, Int) -> Unit) : AdapterDelegate<Any, GlobalSearchItemDelegate.ViewHolder> {

    override fun getViewType(): Int = SearchItemUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is SearchItemUiModel

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(parent.context.getInflater().inflate(R.layout.item_global_search_result, parent, false))

    override fun onBindViewHolder(item: Any, holder: ViewHolder) {
        // Only a result row or a suggestion reaches here, through isForViewType of this class or
        // its subclass; a suggestion is drawn from the result it wraps.
        val model = item as? SearchItemUiModel ?: (item as SearchSuggestionUiModel).item
        holder.title.text = model.title
        holder.subtitle.text = model.subtitle
        holder.description.text = model.description
        // The description is hidden when null or empty.
        setVisible(holder.description, !model.description.isNullOrEmpty())
        when (val image = model.imageSource) {
            is SearchItemUiModel.ImageSource.Local -> holder.image.setImageResource(image.resId)
            is SearchItemUiModel.ImageSource.Api -> Glide.with(holder.image).load(image.url).placeholder(R.drawable.icons_user_avatar_placeholder).into(holder.image)
        }
        // The position is read when tapped, not when bound, so it reflects moves since the bind;
        // after removal RecyclerView gives NO_POSITION.
        holder.itemView.setOnClickListener { onClick(model, holder.bindingAdapterPosition) }
    }

    // The views are looked up once per holder, not on each bind.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.searchItemImageView)
        val title: TextView = view.findViewById(R.id.searchItemTitleTextView)
        val subtitle: TextView = view.findViewById(R.id.searchItemSubtitleTextView)
        val description: TextView = view.findViewById(R.id.searchItemDescriptionTextView)
    }
}

/** A result offered while typing, drawn as a result row. */
class SearchSuggestionItemDelegate(onClick: (SearchItemUiModel, Int) -> Unit) : GlobalSearchItemDelegate(onClick) {

    /**
     * A separate view type keeps suggestions and results apart though both use the result layout.
     */
    override fun getViewType(): Int = SearchSuggestionUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is SearchSuggestionUiModel
}

/** Rows are the same item when equal in kind and target; the same content when equal. */
class GlobalSearchDiffUtilCallback(private val old: List<SearchUiModel?>, private val new: List<SearchUiModel>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = old.size

    override fun getNewListSize(): Int = new.size

    /**
     * Results are matched by eid and type, so a result whose text changed is updated in place; an
     * eid found under both USER and GROUP counts as two items. Other rows match only when equal.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val before = old[oldItemPosition]
        val after = new[newItemPosition]
        return if (before is SearchItemUiModel && after is SearchItemUiModel) {
            before.eid == after.eid && before.searchItemType == after.searchItemType
        } else {
            before == after
        }
    }

    /**
     * Data-class equality compares every field, so any changed text redraws the row.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = old[oldItemPosition] == new[newItemPosition]
}
