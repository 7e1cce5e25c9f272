/*
 * Feeds the step pager: each Step item becomes a fragment chosen by its type. Ids taken from the
 * step eid let the pager keep page fragments across list updates.
 */
package com.vallelix.feature.journeys.page

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.vallelix.feature.journeys.detail.JourneyStepUiModel
import com.vallelix.feature.journeys.quiz.QuizFragment
import com.vallelix.module.data.model.domain.StepType

/** The pages of the step pager: a page step's custom page, or a question step's quiz. */
class JourneyPagerAdapter(private val journeyEid: String, fragment: Fragment) : FragmentStateAdapter(fragment) {

    var items: List<JourneyStepUiModel> = emptyList()
        private set

    fun updateItemsWithDiffs(items: List<JourneyStepUiModel>, callback: DiffUtil.Callback) {
        val result = DiffUtil.calculateDiff(callback)
        // Set before dispatching, so the pager reads the new list when the updates arrive; the
        // copy keeps later changes to the caller's list out.
        this.items = items.toList()
        result.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Every item must be a Step: the cast throws ClassCastException for a Footer.
     */
    override fun getItemId(position: Int): Long = (items[position] as JourneyStepUiModel.Step).stepEid.hashCode().toLong()

    /**
     * Must agree with getItemId, so the adapter can tell which saved fragments still have a page.
     */
    override fun containsItem(itemId: Long): Boolean = items.any { (it as JourneyStepUiModel.Step).stepEid.hashCode().toLong() == itemId }

    override fun createFragment(position: Int): Fragment {
        val step = items[position] as JourneyStepUiModel.Step
        return when (step.type) {
            // isDone is passed as it stood when the fragment was created.
            StepType.PAGE -> JourneyStepPageFragment.getInstance(journeyEid, step.stepEid, step.isDone)
            StepType.QUESTION -> QuizFragment.getInstance(journeyEid, step.stepEid)
        }
    }
}
