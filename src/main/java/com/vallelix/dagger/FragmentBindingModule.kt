package com.vallelix.dagger

import dagger.Module

/** Fragments that inject themselves with AndroidSupportInjection: each gets a @ContributesAndroidInjector here. */
@Module
abstract class FragmentBindingModule
