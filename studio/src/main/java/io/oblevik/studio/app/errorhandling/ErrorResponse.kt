/*
 * Defines the JSON shape of error replies: a client error carries an id, a timestamp and
 * optionally a code, a message and per-field errors.
 */
package io.oblevik.studio.app.errorhandling

import com.fasterxml.jackson.annotation.JsonInclude
import java.time.ZonedDateTime
import java.util.UUID

/** The body of every error reply. */
sealed class ErrorResponse {

    /**
     * NON_NULL leaves the null code, message and errors out of the JSON instead of writing them as
     * nulls.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    data class ClientErrorResponse(
        val errorId: UUID,
        val code: MessageCode? = null,
        val message: String? = null,
        val timestamp: ZonedDateTime,
        val errors: List<Error>? = null,
    ) : ErrorResponse()

    /**
     * Error is a nested class, not a subclass of ErrorResponse; its field is null for errors tied
     * to no request field, and is then omitted.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    data class Error(val code: MessageCode? = null, val message: String, val field: String? = null)
}
