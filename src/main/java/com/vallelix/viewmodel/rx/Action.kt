package com.vallelix.viewmodel.rx

/** Marker for something a screen asks its view model to do; interactors turn actions into [Result]s. */
interface Action
