package com.vallelix.viewmodel

/**
 * Marks a host activity that shares a FragmentBridgeViewModel with the fragments it shows, so a
 * fragment can check `activity is BridgeViewModel` before talking to its host through it.
 */
interface BridgeViewModel
