/*
 * A StudioException with VALIDATION_ERROR whose parameters are only the message codes. The full
 * messages, with their own parameters, come from validationMessages().
 */
package io.oblevik.studio.app.validation

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException

/** Rejects a request for the reasons in its [validationResult]. */
class BusinessValidationException(val validationResult: ValidationResult) : StudioException(
    MessageCode.VALIDATION_ERROR,
    validationResult.messages.map { it.code }.toTypedArray<Any?>(),
) {
    fun validationMessages(): List<ValidationMessage> = validationResult.messages
}
