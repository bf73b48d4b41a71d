package io.oblevik.studio.app.common

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** The ZIP files that exports write and imports read: named entries. */
object ZipEntries {
    fun write(entries: Map<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, content) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(content)
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    /** The entries of [content]; a file that is no ZIP, or an empty one, fails with IMPORT_FILE_INVALID for [fileName]. */
    fun read(content: ByteArray, fileName: String): Map<String, ByteArray> {
        val entries = linkedMapOf<String, ByteArray>()
        try {
            ZipInputStream(ByteArrayInputStream(content)).use { zip ->
                generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entries[it.name] = zip.readBytes() }
            }
        } catch (e: java.io.IOException) {
            throw StudioException(MessageCode.IMPORT_FILE_INVALID, arrayOf(fileName), e)
        }
        if (entries.isEmpty()) throw StudioException(MessageCode.IMPORT_FILE_INVALID, fileName)
        return entries
    }
}
