package io.oblevik.studio.app.common.dto

/** A file an export produced. */
class ExportFileResult(val fileName: String, val content: ByteArray)
