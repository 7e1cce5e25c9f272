package com.vallelix.viewmodel.rx

/** Marker for an outcome an interactor emits; a view model's reducer folds results into its state. */
interface Result
