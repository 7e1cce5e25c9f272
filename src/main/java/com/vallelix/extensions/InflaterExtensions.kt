package com.vallelix.extensions

import android.content.Context
import android.view.LayoutInflater

/** This context's layout inflater: `context.getInflater()` (see also the `inflater` property). */
fun Context.getInflater(): LayoutInflater = LayoutInflater.from(this)

/** `getInflater(context)`: the call form of [Context.getInflater]. */
@JvmName("inflaterOf")
fun getInflater(context: Context): LayoutInflater = LayoutInflater.from(context)
