package com.vallelix.util

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/** `disposables += observable.subscribe(...)`: keeps the subscription to dispose it with the others. */
operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    // Added to a disposed composite, the subscription is disposed at once.
    add(disposable)
}
