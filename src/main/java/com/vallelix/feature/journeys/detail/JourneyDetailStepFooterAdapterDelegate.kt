/*
 * Adapter delegate that inflates a static footer row for JourneyStepUiModel.Footer items and binds
 * nothing, since the footer carries no data.
 */
package com.vallelix.feature.journeys.detail

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflater
import nl.vallelix.vallelix.databinding.ItemJourneyStepFooterBinding

/** The closing row under a journey's steps. */
class JourneyDetailStepFooterAdapterDelegate : AdapterDelegate<JourneyStepUiModel.Footer, RecyclerView.ViewHolder> {

    /**
     * Every footer shares one view type, the hash of this delegate's class.
     */
    override fun getViewType(): Int = javaClass.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is JourneyStepUiModel.Footer

    /**
     * An anonymous holder is enough, because binding touches no views.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(ItemJourneyStepFooterBinding.inflate(parent.context.inflater, parent, false).root) {}

    override fun onBindViewHolder(item: JourneyStepUiModel.Footer, viewHolder: RecyclerView.ViewHolder) = Unit
}
