package com.vallelix.ui.view;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Delays a value (typed search text) and hands only the last one to {@link #onActivated} once no
 * new value came for the delay. Added as an observer of a lifecycle, it drops a pending value when
 * that lifecycle is destroyed.
 *
 * Java so that Kotlin subclasses may take the value as nullable or not
 * ({@code onActivated(value: String)} / {@code onActivated(value: String?)}).
 */
public abstract class Debouncer<T> implements LifecycleEventObserver {

    public static final long DEFAULT_DELAY_MS = 300L;

    private final long delayMs;
    /**
     * pending is not synchronised, so debounce and cancel belong on the main thread, where
     * onActivated also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    protected Debouncer() {
        this(DEFAULT_DELAY_MS);
    }

    protected Debouncer(long delayMs) {
        this.delayMs = delayMs;
    }

    /** Receives the last value, on the main thread, after the delay. */
    public abstract void onActivated(T value);

    /** Replaces any waiting value with {@code value} and restarts the delay. */
    public void debounce(T value) {
        // The previous runnable is removed first, so at most one value is ever waiting.
        cancel();
        pending = () -> {
            // pending is cleared before the callback, so a later cancel does nothing. A debounce
            // made from onActivated then starts a fresh delay.
            pending = null;
            onActivated(value);
        };
        handler.postDelayed(pending, delayMs);
    }

    /** Drops the waiting value, if any. */
    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Only destroy drops the value; pause and stop leave it waiting.
        if (event == Lifecycle.Event.ON_DESTROY) {
            cancel();
        }
    }
}
