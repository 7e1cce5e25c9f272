/*
 * Binds QuestionResult items to the quiz result row: the title, then a check or cross icon, its
 * tint and its spoken description, all chosen by isCorrect.
 */
package com.vallelix.feature.journeys.page.completion

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflater
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ItemQuizResultBinding

/** A question of the completed journey's quiz, marked right or wrong. */
class QuizResultAdapterDelegate : AdapterDelegate<QuestionResult, QuizResultAdapterDelegate.ViewHolder> {

    /**
     * The view type is the delegate class's hash code, so every instance of this delegate reports
     * the same type.
     */
    override fun getViewType(): Int = javaClass.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is QuestionResult

    /**
     * attachToParent is false because RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(ItemQuizResultBinding.inflate(parent.context.inflater, parent, false))

    override fun onBindViewHolder(item: QuestionResult, viewHolder: ViewHolder) {
        with(viewHolder.binding) {
            textTitle.text = item.title
            imageResult.setImageResource(if (item.isCorrect) R.drawable.ic_baseline_check_24 else R.drawable.ic_baseline_close_24)
            // The icon is tinted green for a right answer and orange for a wrong one, applied as a
            // color filter.
            imageResult.setColorFilter(
                ContextCompat.getColor(root.context, if (item.isCorrect) R.color.green_lighter else R.color.orange_warning)
            )
            imageResult.contentDescription =
                root.context.getString(if (item.isCorrect) R.string.JOURNEYS_ANSWER_RIGHT else R.string.JOURNEYS_ANSWER_WRONG)
        }
    }

    class ViewHolder(val binding: ItemQuizResultBinding) : RecyclerView.ViewHolder(binding.root)
}
