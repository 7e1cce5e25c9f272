package com.vallelix.module.data.model.domain

/** A file attached on the device: where it is and what it is called. */
data class LocalAttachment(val fileUrl: String?, val fileName: String?)
