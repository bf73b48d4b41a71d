/*
 * Converts text to and from standard Base64, with UTF-8 bytes.
 */
package io.oblevik.studio.common.util

import java.util.Base64

object StringUtils {
    /** UTF-8 bytes as standard Base64. */
    fun base64Encode(value: String): String = Base64.getEncoder().encodeToString(value.toByteArray())

    /**
     * Invalid Base64 throws IllegalArgumentException.
     */
    fun base64Decode(value: String): String = String(Base64.getDecoder().decode(value))
}
