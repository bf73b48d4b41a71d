package io.oblevik.studio.app.worksession.dto

import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.commons.Status
import org.springframework.data.domain.Pageable
import java.time.LocalDateTime
import java.util.Locale

/** Work sessions matching [filters], newest first; null filters match all. */
data class GetWorkSessionListingQuery(val filters: Filters, val pageable: Pageable) {
    /** [description] matches a part; [userName] a part, or the whole name when [exactUserName] is true. */
    data class Filters(
        val description: String?,
        val status: Status?,
        val userName: String?,
        val startDateFrom: LocalDateTime?,
        val startDateTo: LocalDateTime?,
        val endDateFrom: LocalDateTime?,
        val endDateTo: LocalDateTime?,
        val exactUserName: Boolean?,
    )
}

data class WorkSessionHeader(
    val id: Int,
    val description: String?,
    val userName: String,
    val startDate: LocalDateTime,
    val endDate: LocalDateTime?,
    val status: Status,
)

data class GetWorkSessionListingResult(val sessions: List<WorkSessionHeader>, val totalElements: Long)

/** The elements changed in a session, by time of change. */
data class GetWorkSessionElementsQuery(val workSessionId: Int, val filters: Filters, val pageable: Pageable) {
    /** [name] matches a part of the element code; [description] belongs to the REST form and is not read here. */
    data class Filters(val name: String?, val description: String?)
}

data class GetWorkSessionElementsResult(val elements: List<WorkSessionElement>, val totalElements: Long)

/** An element changed in a session: what the session did to it, merged over all its changes there. */
data class WorkSessionElement(val code: String, val elementType: ElementType, val operation: WorkSessionOperation, val operationDate: LocalDateTime)

/** Sessions to publish or reject, with the description to store on each; messages come in [locale]. */
data class WorkSessionActionCommand(val workSessions: List<SessionRef>, val locale: Locale) {
    data class SessionRef(val id: Int, val description: String?)
}

/** Per session: its [status] afterwards (null when unknown) and a message saying what happened. */
data class WorkSessionActionResult(val results: List<Item>) {
    data class Item(val id: Int, val description: String?, val status: Status?, val message: String)
}
