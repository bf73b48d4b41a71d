/*
 * Serves the work-session screens from the in-memory WorkSessionStore. Listings are filtered,
 * sorted and paged in memory over copies the store hands out, so the store's lock is not held
 * while they run. Publish and reject requests are checked one session at a time before the store
 * ends each one. The result reports an outcome for every listed session, so a missing or foreign
 * session does not stop the rest.
 */
package io.oblevik.studio.app.worksession.usecases

import io.oblevik.studio.app.errorhandling.LocalizedMessageFactory
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.worksession.dto.GetWorkSessionElementsQuery
import io.oblevik.studio.app.worksession.dto.GetWorkSessionElementsResult
import io.oblevik.studio.app.worksession.dto.GetWorkSessionListingQuery
import io.oblevik.studio.app.worksession.dto.GetWorkSessionListingResult
import io.oblevik.studio.app.worksession.dto.WorkSessionActionCommand
import io.oblevik.studio.app.worksession.dto.WorkSessionActionResult
import io.oblevik.studio.app.worksession.dto.WorkSessionElement
import io.oblevik.studio.app.worksession.dto.WorkSessionHeader
import io.oblevik.studio.app.worksession.repository.WorkSession
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.Status
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Service
import java.time.LocalDateTime

/**
 * Lists the work sessions and their changed elements; publishing keeps a session's changes as the
 * new baseline, rejecting gives every changed element back its state before the session.
 */
@Service
class WorkSessionFacade(private val store: WorkSessionStore, private val messages: LocalizedMessageFactory) {

    fun getWorkSessionListing(listQuery: GetWorkSessionListingQuery): GetWorkSessionListingResult {
        val filters = listQuery.filters
        // A null filter lets every session through. A session without a description is matched as
        // empty text. The user name must match exactly only when exactUserName is true; otherwise
        // any case-insensitive part of it matches.
        val sessions = store.all().filter {
            (filters.description == null || it.description.orEmpty().contains(filters.description, ignoreCase = true)) &&
                (filters.status == null || it.status == filters.status) &&
                (filters.userName == null || if (filters.exactUserName == true) it.userName == filters.userName
                else it.userName.contains(filters.userName, ignoreCase = true)) &&
                within(it.startDate, filters.startDateFrom, filters.startDateTo) &&
                within(it.endDate, filters.endDateFrom, filters.endDateTo)
        }.sortedByDescending { it.startDate }
            .map { WorkSessionHeader(it.id, it.description, it.userName, it.startDate, it.endDate, it.status) }
        // The total is counted before paging. With 25 matches, offset 20 and page size 10, the
        // page holds 5 headers and the total is 25.
        return GetWorkSessionListingResult(sessions.page(listQuery.pageable), sessions.size.toLong())
    }

    fun getWorkSessionElements(query: GetWorkSessionElementsQuery): GetWorkSessionElementsResult {
        // An unknown id throws instead of giving an empty page.
        val session = store.find(query.workSessionId) ?: throw StudioException(MessageCode.WORK_SESSION_NOT_FOUND, query.workSessionId)
        // Works on a copy of the entries, so filtering and sorting leave the session's list
        // untouched. The name filter matches the element code, and the oldest change comes first.
        val elements = session.entries.toList()
            .filter { query.filters.name == null || it.key.code.contains(query.filters.name, ignoreCase = true) }
            .sortedBy { it.operationDate }
            .map { WorkSessionElement(it.key.code, it.type, it.operation, it.operationDate) }
        return GetWorkSessionElementsResult(elements.page(query.pageable), elements.size.toLong())
    }

    fun publishMultipleWorkSession(command: WorkSessionActionCommand) =
        act(command, MessageCode.WORK_SESSION_PUBLISHED) { store.publish(it) }

    /**
     * Rejecting restores each element through its registered repository before the session is
     * closed.
     */
    fun rejectMultipleWorkSession(command: WorkSessionActionCommand) =
        act(command, MessageCode.WORK_SESSION_REJECTED) { store.reject(it) }

    /** Runs [action] on each listed session that is OPEN and the current user's; the others are reported and left alone. */
    private fun act(command: WorkSessionActionCommand, done: MessageCode, action: (WorkSession) -> Unit) =
        WorkSessionActionResult(command.workSessions.map { ref ->
            val session = store.find(ref.id)
            // The checks run in this order and the first that fails gives the outcome. Only a
            // session that is found, OPEN and owned by the current user is acted on.
            val outcome = when {
                session == null -> MessageCode.WORK_SESSION_NOT_FOUND
                session.status != Status.OPEN -> MessageCode.WORK_SESSION_NOT_OPEN
                session.userName != store.currentUser() -> MessageCode.WORK_SESSION_NOT_OWNED
                else -> {
                    // A description sent with the request replaces the session's own, and only
                    // when the action goes ahead.
                    ref.description?.let { session.description = it }
                    action(session)
                    done
                }
            }
            // The item shows the session as it is after the action, for example PUBLISHED. A
            // missing session reports a null description and status, and the message takes the id
            // as its only parameter.
            WorkSessionActionResult.Item(ref.id, session?.description, session?.status, messages.create(outcome, arrayOf(ref.id.toString()), command.locale))
        })

    /** Whether [date] lies in [from]..[to]; with neither bound any date, even none, does. */
    private fun within(date: LocalDateTime?, from: LocalDateTime?, to: LocalDateTime?) = from == null && to == null ||
        date != null && (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to))

    /**
     * The offset is capped at the list size, so it always fits an Int. With 5 items and offset 20,
     * everything is dropped and the page is empty.
     */
    private fun <T> List<T>.page(pageable: Pageable) = drop(pageable.offset.coerceAtMost(size.toLong()).toInt()).take(pageable.pageSize)
}
