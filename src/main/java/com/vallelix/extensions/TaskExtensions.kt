package com.vallelix.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import java.util.Date

/** A task marked done or not done, with its kind and whether it had a due date that passed. */
fun AnalyticsWrapper.sendAnalyticsEventForTaskCompletion(taskDueDate: Date?, taskType: String, isCompleted: Boolean) =
    logEvent(
        Event.SimpleEvent(
            if (isCompleted) "[T] Complete Task" else "[T] Reopen Task",
            mapOf("Task type" to taskType, "Overdue" to (taskDueDate?.isPast() ?: false).toString())
        )
    )

/**
 * Unlike completion, removal reports no overdue flag.
 */
fun AnalyticsWrapper.sendAnalyticsForTaskRemoval(taskType: String) =
    logEvent(Event.SimpleEvent("[T] Remove Task", mapOf("Task type" to taskType)))

/** Plays the animation once through, then keeps looping its second half. */
fun LottieAnimationView.setUpAnimationLoopingAtEnd() {
    // Infinite repeats are what make onAnimationRepeat fire. For a 2 s animation: one full play,
    // then the last 1 s looped.
    repeatCount = LottieDrawable.INFINITE
    // Each call adds another listener; the extra ones only set the same progress again.
    addAnimatorListener(object : AnimatorListenerAdapter() {
        override fun onAnimationRepeat(animation: Animator) {
            setMinProgress(0.5f)
        }
    })
}

/** [setUpAnimationLoopingAtEnd] for callers that pass the view. */
@JvmName("setUpAnimationLoopingAtEndOf")
fun setUpAnimationLoopingAtEnd(view: LottieAnimationView) = view.setUpAnimationLoopingAtEnd()
