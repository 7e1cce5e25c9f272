package com.vallelix.viewmodel.coroutines

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.CoInteractor
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Base of the screens built as a loop of actions, results and states (MVI on coroutines):
 * [postAction] feeds the action flow the [interactor] turns into results, [stateReducer] folds each
 * result into the state, starting from [getDefaultState], and [observeUiState] delivers every
 * state on the main thread.
 *
 * The loop starts on first use (first action posted or first observer), not in the constructor,
 * so subclasses are fully built when their default state and reducer are asked for. It runs in
 * [viewModelScope] and stops when the view model is cleared.
 */
abstract class CoViewModel<A, R, S>(private val interactor: CoInteractor<A, R>) : ViewModel(), ViewModelUiState<S> {

    /**
     * No replay: an action emitted while there is no subscriber would be lost, which is why
     * [pending] exists. With the unbounded buffer, tryEmit never fails once a subscriber is
     * present.
     */
    private val actions = MutableSharedFlow<A>(extraBufferCapacity = Int.MAX_VALUE)
    private val state = MutableLiveData<S>()
    /**
     * Volatile so the check in start outside the lock sees a write made on another thread.
     */
    @Volatile
    private var started = false
    /**
     * Actions waiting for a subscriber, in posting order; guarded by its own lock together with
     * [draining].
     */
    private val pending = ArrayDeque<A>()
    /**
     * True while a drain coroutine is running, so later posts only add to the queue.
     */
    private var draining = false

    /** The state shown before any result arrived. */
    abstract fun getDefaultState(): S

    /** Folds one result into the previous state. */
    abstract fun stateReducer(): (S, R) -> S

    /**
     * Sends an action into the loop. Actions posted before the loop subscribed (off the main thread,
     * or while the interactor was still subscribing) wait, in order, until it does.
     */
    fun postAction(action: A) {
        start()
        val emitNow = synchronized(pending) {
            // Emits directly only when nothing is queued, so a later action never overtakes an
            // earlier one.
            if (pending.isEmpty() && actions.subscriptionCount.value > 0) {
                true
            } else {
                pending.addLast(action)
                // A drain is already running and will take this action.
                if (draining) return
                draining = true
                false
            }
        }
        if (emitNow) {
            actions.tryEmit(action)
            return
        }
        viewModelScope.launch {
            // Waits for the first subscriber, then yields once so the rest of the interactor's
            // subscriptions can start before the queue is emitted.
            actions.subscriptionCount.first { it > 0 }
            yield()
            while (true) {
                val next = synchronized(pending) {
                    // Clears [draining] under the same lock that posting checks, so a newly queued
                    // action is either taken here or starts a new drain.
                    pending.removeFirstOrNull() ?: run {
                        draining = false
                        null
                    }
                } ?: break
                actions.emit(next)
            }
        }
    }

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<S>) {
        // Starting here too lets an observer get the default state before any action has been
        // posted.
        start()
        state.observe(owner, observer)
    }

    private fun start() {
        // Double-checked, so the loop is launched only once even when called from two threads at
        // the same time.
        if (started) return
        synchronized(this) {
            if (started) return
            started = true
        }
        // Asked for once, after the subclass has been built.
        val reducer = stateReducer()
        // Main.immediate with an undispatched start: on the main thread the interactor subscribes to
        // the action flow (every branch of it) before this call returns. Off the main thread it is dispatched.
        val onMain = Looper.myLooper() == Looper.getMainLooper()
        viewModelScope.launch(
            Dispatchers.Main.immediate,
            start = if (onMain) CoroutineStart.UNDISPATCHED else CoroutineStart.DEFAULT
        ) {
            interactor.actionProcessor(actions)
                .scan(getDefaultState(), reducer)
                .collect { state.value = it }
        }
    }
}
