/*
 * Wraps a byte array held in memory as a Spring MultipartFile, reporting the given name as both
 * field name and original filename, with a fixed zip content type.
 */
package io.oblevik.studio.mcp.tools

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

import org.springframework.web.multipart.MultipartFile

/** In-memory [MultipartFile] over already-extracted bytes, always reported as a zip. */
class ByteArrayMultipartFile(
    private val bytes: ByteArray,
    private val fileName: String,
) : MultipartFile {
    override fun getName(): String = fileName
    override fun getOriginalFilename(): String = fileName
    override fun getContentType(): String = "application/zip"
    override fun isEmpty(): Boolean = bytes.isEmpty()
    override fun getSize(): Long = bytes.size.toLong()
    /**
     * Returns the backing array itself, not a copy, so changes to it affect later reads.
     */
    override fun getBytes(): ByteArray = bytes
    /**
     * Each call opens a new stream from the first byte.
     */
    override fun getInputStream(): InputStream = ByteArrayInputStream(bytes)
    override fun transferTo(dest: File) = dest.writeBytes(bytes)
}
