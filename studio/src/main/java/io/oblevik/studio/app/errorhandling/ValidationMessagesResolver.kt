/*
 * Converts a ConstraintViolationException into ValidationError values, which mapToResponse then
 * copies into ErrorResponse.Error items in the same field-sorted order.
 */
package io.oblevik.studio.app.errorhandling

import jakarta.validation.ConstraintViolationException
import java.util.Locale

/** Turns bean-validation violations into localized errors, one per violation, sorted by field. */
object ValidationMessagesResolver {

    data class ValidationError(val field: String, val code: MessageCode?, val message: String)

    fun getValidationErrors(
        constraintViolationException: ConstraintViolationException,
        localizedMessageFactory: LocalizedMessageFactory,
        locale: Locale,
    ): List<ValidationError> =
        constraintViolationException.constraintViolations.map { violation ->
            val field = violation.propertyPath.toString()
            /**
             * The template loses any surrounding braces and must equal a MessageCode name exactly;
             * an unmatched template leaves code null.
             */
            val code = MessageCode.entries.find { it.name == violation.messageTemplate.trim('{', '}') }
            /**
             * A known code gets the localized text with the field path as its one parameter;
             * otherwise the validator's own interpolated message is kept.
             */
            val message = code?.let { localizedMessageFactory.create(it, arrayOf(field), locale) } ?: violation.message
            ValidationError(field, code, message)
        }.sortedBy { it.field }

    fun mapToResponse(validationErrors: List<ValidationError>): List<ErrorResponse.Error> =
        validationErrors.map { ErrorResponse.Error(code = it.code, message = it.message, field = it.field) }
}
