package com.vallelix.extensions

import android.content.Context
import android.view.LayoutInflater

/** This context's layout inflater: `parent.context.inflater`. */
val Context.inflater: LayoutInflater
    get() = LayoutInflater.from(this)
