/*
 * Turns any throwable into a JSON string holding an ErrorResponse. format picks a builder by
 * exception type, and each builder fills an error id, a timestamp and either a single code and
 * message or a list of per-field errors. Message text comes from LocalizedMessageFactory, using
 * the locale McpLocaleResolver gives at the moment of the call.
 */
package io.oblevik.studio.mcp.protocol

import io.oblevik.studio.app.errorhandling.ErrorResponse
import io.oblevik.studio.app.errorhandling.LocalizedMessageFactory
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.errorhandling.ValidationMessagesResolver
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.common.util.UuidProvider
import jakarta.validation.ConstraintViolationException
import tools.jackson.core.JacksonException
import tools.jackson.databind.ObjectMapper
import java.time.ZonedDateTime

class McpErrorFormatter(
    private val localizedMessageFactory: LocalizedMessageFactory,
    private val mapper: ObjectMapper,
    private val localeResolver: McpLocaleResolver,
) {

    fun format(throwable: Throwable): String {
        return mapper.writeValueAsString(toErrorResponse(throwable))
    }

    private fun toErrorResponse(throwable: Throwable): ErrorResponse {
        // Branches are checked top to bottom, so a throwable matching more than one type gets the
        // first listed builder; anything unmatched falls to the internal-error response.
        return when (throwable) {
            is BusinessValidationException -> businessValidationResponse(throwable)
            is ConstraintViolationException -> constraintViolationResponse(throwable)
            is StudioException -> studioResponse(throwable)
            is JacksonException -> invalidBodyResponse(throwable)
            else -> internalResponse(throwable)
        }
    }

    private fun invalidBodyResponse(exception: JacksonException): ErrorResponse.ClientErrorResponse {
        return ErrorResponse.ClientErrorResponse(
            errorId = UuidProvider.get(),
            code = MessageCode.INVALID_BODY,
            message = "${localize(MessageCode.INVALID_BODY)} ${exception.originalMessage}",
            timestamp = ZonedDateTime.now(),
        )
    }

    private fun constraintViolationResponse(exception: ConstraintViolationException): ErrorResponse.ClientErrorResponse {
        // The locale is resolved here, per call, so the same exception can render differently
        // depending on the current request's headers.
        val validationErrors = ValidationMessagesResolver.getValidationErrors(
            constraintViolationException = exception,
            localizedMessageFactory = localizedMessageFactory,
            locale = localeResolver.resolve(),
        )
        // No top-level code or message is set; the violations are carried only in the errors list.
        return ErrorResponse.ClientErrorResponse(
            errorId = UuidProvider.get(),
            timestamp = ZonedDateTime.now(),
            errors = ValidationMessagesResolver.mapToResponse(validationErrors),
        )
    }

    private fun businessValidationResponse(exception: BusinessValidationException): ErrorResponse.ClientErrorResponse {
        // Keeps the exception's own id and timestamp instead of fresh ones, and turns each
        // validation message into one Error localized with that message's parameters.
        return ErrorResponse.ClientErrorResponse(
            errorId = exception.errorId,
            timestamp = exception.timestamp,
            errors = exception.validationMessages().map { validationMessage ->
                ErrorResponse.Error(
                    code = validationMessage.code,
                    message = localize(validationMessage.code, validationMessage.parameters),
                )
            },
        )
    }

    private fun studioResponse(exception: StudioException): ErrorResponse.ClientErrorResponse {
        return ErrorResponse.ClientErrorResponse(
            errorId = exception.errorId,
            code = exception.messageCode,
            message = localize(exception.messageCode, exception.parameters),
            timestamp = exception.timestamp,
        )
    }

    private fun internalResponse(throwable: Throwable): ErrorResponse.ClientErrorResponse {
        return ErrorResponse.ClientErrorResponse(
            errorId = UuidProvider.get(),
            code = MessageCode.INTERNAL_ERROR,
            message = throwable.message ?: localize(MessageCode.INTERNAL_ERROR),
            timestamp = ZonedDateTime.now(),
        )
    }

    /**
     * parameters defaults to null for codes that take no placeholders; the locale is looked up on
     * every call.
     */
    private fun localize(messageCode: MessageCode, parameters: Array<Any?>? = null): String {
        return localizedMessageFactory.create(messageCode, parameters, localeResolver.resolve())
    }
}
