package com.vallelix.extensions

import org.wordpress.aztec.AztecAttributes

/** An image's source url. */
fun AztecAttributes.getSrcUrl(): String? = getValue("src")

/** The eid of the video attachment a `<video>` element shows. */
fun AztecAttributes.getVideoEid(): String? = getValue("data-eid")

/**
 * An empty hls_url counts as absent, so callers see null and not a blank url.
 */
fun AztecAttributes.getHlsUrl(): String? = getValue("hls_url")?.takeIf { it.isNotEmpty() }

/**
 * Returned as stored; may be empty.
 */
fun AztecAttributes.getFileUrl(): String? = getValue("file_url")

fun AztecAttributes.getFileName(): String? = getValue("file_name")
