/*
 * Renders one journey step as a list row for a delegate-based adapter. The delegate accepts only
 * JourneyStepUiModel.Step items and inflates an ItemJourneyStepBinding for each row. Its
 * ViewHolder sets the row's title, status label, color and icon from the step. A click passes the
 * row's position to onCardClick, and for question steps it also logs an analytics event tagged
 * with journeyEid.
 */
package com.vallelix.feature.journeys.detail

import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflater
import com.vallelix.module.data.model.domain.StepType
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ItemJourneyStepBinding

class JourneyDetailStepPageAdapterDelegate(
    private val journeyEid: String,
    private val analytics: AnalyticsWrapper,
    private val onCardClick: (Int) -> Unit
) : AdapterDelegate<JourneyStepUiModel.Step, JourneyDetailStepPageAdapterDelegate.ViewHolder> {

    /**
     * The view type comes from this class's hash code, so every instance of this delegate reports
     * the same type.
     */
    override fun getViewType(): Int = javaClass.hashCode()

    override fun isForViewType(
        item: Any,
        position: Int
    ): Boolean = item is JourneyStepUiModel.Step

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(ItemJourneyStepBinding.inflate(parent.context.inflater, parent, false))
    }

    override fun onBindViewHolder(
        item: JourneyStepUiModel.Step,
        viewHolder: ViewHolder
    ) {
        viewHolder.bind(item)
    }

    inner class ViewHolder(
        private val viewBinding: ItemJourneyStepBinding
    ) : RecyclerView.ViewHolder(viewBinding.root) {
        fun bind(item: JourneyStepUiModel.Step) {
            // Done steps get the lighter green color and a check icon. Other steps use the normal
            // text color and icon resource 0, which setCompoundDrawablesWithIntrinsicBounds treats
            // as no drawable.
            val (textColorRes, iconRes) = if (item.isDone) {
                R.color.green_lighter to R.drawable.ic_baseline_check_24
            } else {
                R.color.text to 0
            }

            // This when is an expression with no else branch, so it must cover every StepType, and
            // a new type needs a label here before the code compiles.
            val label = when (item.type) {
                StepType.PAGE -> R.string.JOURNEYS_READ
                StepType.QUESTION -> R.string.JOURNEYS_QUIZ_LABEL
            }

            viewBinding.labelReadStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0)
            viewBinding.labelReadStatus.setTextColor(
                ResourcesCompat.getColor(viewBinding.root.resources, textColorRes, null)
            )
            viewBinding.labelReadStatus.setText(itemView.context.getString(label))
            viewBinding.textTitle.text = item.title
            viewBinding.root.setOnClickListener {
                // The position is read when the click happens rather than captured at bind time,
                // so it reflects where the row sits in the adapter now.
                onCardClick.invoke(absoluteAdapterPosition)

                if (item.type == StepType.QUESTION) {
                    analytics.logEvent(Event.SimpleEvent(
                            "[EJ] Click on question from the Journey overview",
                            mapOf("Journey ID" to journeyEid)
                        )
                    )
                }
            }
        }
    }
}
