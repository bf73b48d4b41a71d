/*
 * Argument checks on decoded tool-call maps that report failures as a BusinessValidationException
 * carrying one error message with the offending key.
 */
package io.oblevik.studio.mcp.tools

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.validation.ValidationMessage
import io.oblevik.studio.app.validation.ValidationResult

/**
 * A non-String value counts as missing, so {"name": 5} throws MUST_BE_NOT_BLANK just like an
 * absent key or "  ".
 */
fun Map<String, *>.notBlank(key: String): String {
    val value = this[key] as? String
    if (value.isNullOrBlank()) {
        throw argumentViolation(MessageCode.MUST_BE_NOT_BLANK, key)
    }
    return value
}

/**
 * An absent or non-String value yields null; only a present but blank string such as "  " is
 * rejected.
 */
fun Map<String, *>.nullOrNotBlank(key: String): String? {
    val value = this[key] as? String ?: return null
    if (value.isBlank()) {
        throw argumentViolation(MessageCode.MUST_BE_NULL_OR_NOT_BLANK, key)
    }
    return value
}

/**
 * Only builds the exception; callers must throw it themselves.
 */
fun argumentViolation(
    messageCode: MessageCode,
    vararg parameters: Any
): BusinessValidationException {
    return BusinessValidationException(
        ValidationResult(
            listOf(ValidationMessage.error(messageCode, *parameters))
        )
    )
}
