/*
 * Request bodies for publishing or rejecting several work sessions at once. Bean validation
 * rejects an empty list and validates each entry. Both requests map their sessions, in order, into
 * a single WorkSessionActionCommand with the caller's locale.
 */
package io.oblevik.studio.app.worksession.`in`.adapter.mvc

import io.oblevik.studio.app.worksession.dto.WorkSessionActionCommand
import jakarta.validation.Valid
import jakarta.validation.constraints.NotEmpty
import java.util.Locale

/** A session to act on, and the description to store on it (null keeps the current one). */
data class WorkSessionHeaderRequest(val id: Int, val description: String?)

data class PublishMultipleWorkSessionRequest(
    @field:NotEmpty(message = "MUST_BE_NOT_NULL") @field:Valid val forPublishWorkSessionData: List<WorkSessionHeaderRequest>,
) {
    fun toCommand(locale: Locale) = forPublishWorkSessionData.toCommand(locale)
}

data class RejectMultipleWorkSessionRequest(
    @field:NotEmpty(message = "MUST_BE_NOT_NULL") @field:Valid val workSessions: List<WorkSessionHeaderRequest>,
) {
    fun toCommand(locale: Locale) = workSessions.toCommand(locale)
}

/**
 * Keeps each id and its description, null included, so a null description reaches the command
 * unchanged.
 */
private fun List<WorkSessionHeaderRequest>.toCommand(locale: Locale) =
    WorkSessionActionCommand(map { WorkSessionActionCommand.SessionRef(it.id, it.description) }, locale)
