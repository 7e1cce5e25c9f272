package com.vallelix.api

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide configuration. Its presence makes Glide's annotation processor generate [GlideApp], the
 * app's typed entry point to Glide (`GlideApp.with(view).load(url)...`). Glide's defaults are kept.
 */
@GlideModule
class VallelixGlideModule : AppGlideModule() {
    /** Everything is configured here, so Glide does not look for modules in the manifest. */
    override fun isManifestParsingEnabled(): Boolean = false
}
