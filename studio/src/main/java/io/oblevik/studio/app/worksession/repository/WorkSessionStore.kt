package io.oblevik.studio.app.worksession.repository

import io.oblevik.studio.app.security.SecurityProvider
import io.oblevik.studio.app.worksession.dto.WorkSessionOperation
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.commons.Status
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import java.time.LocalDateTime

/** Where an element is stored: its profile (null for none) and its code. */
data class ElementKey(val profileCode: String?, val code: String)

/** One element changed in a session, with its state before the session's first change of it. */
class SessionEntry(val type: ElementType, val key: ElementKey, val stateBefore: Any?) {
    lateinit var operation: WorkSessionOperation
    lateinit var operationDate: LocalDateTime
}

class WorkSession(val id: Int, var description: String?, val userName: String, val startDate: LocalDateTime) {
    var endDate: LocalDateTime? = null
    var status: Status = Status.OPEN
    val entries = mutableListOf<SessionEntry>()
}

/**
 * The work sessions, in memory. Each user has at most one OPEN session, created by the first change;
 * publishing keeps the changes, rejecting gives every element back its state before the session.
 */
@Component
class WorkSessionStore(
    private val securityProvider: SecurityProvider,
    @param:Value("\${oblevik.studio.user:admin}") private val defaultUser: String,
) {
    private val sessions = mutableListOf<WorkSession>()
    private val repositories = mutableMapOf<ElementType, WorkSessionElementRepository<*>>()

    /** The login every change is recorded under. */
    fun currentUser(): String = securityProvider.getCurrentUserLogin() ?: defaultUser

    fun register(repository: WorkSessionElementRepository<*>) {
        repositories[repository.elementType] = repository
    }

    /** The repository of [type] elements, or null when none is registered. */
    fun repository(type: ElementType): WorkSessionElementRepository<*>? = repositories[type]

    @Synchronized
    fun all(): List<WorkSession> = sessions.toList()

    @Synchronized
    fun find(id: Int): WorkSession? = sessions.find { it.id == id }

    @Synchronized
    fun openSession(user: String = currentUser()): WorkSession? =
        sessions.find { it.userName == user && it.status == Status.OPEN }

    /** Records that [key] went from [before] to [after] in the current user's open session. */
    @Synchronized
    fun recordChange(type: ElementType, key: ElementKey, before: Any?, after: Any?) {
        val user = currentUser()
        val session = openSession(user) ?: WorkSession(sessions.size + 1, "$user ${LocalDateTime.now()}", user, LocalDateTime.now())
            .also { sessions += it }
        val entry = session.entries.find { it.type == type && it.key == key }
            ?: SessionEntry(type, key, before).also { session.entries += it }
        val original = entry.stateBefore
        when {
            original == null && after == null -> session.entries.remove(entry)
            original == null -> entry.operation = WorkSessionOperation.CREATE
            after == null -> entry.operation = WorkSessionOperation.DELETE
            else -> entry.operation = WorkSessionOperation.UPDATE
        }
        entry.operationDate = LocalDateTime.now()
    }

    /** Ends [session] as PUBLISHED: its changes stay. */
    @Synchronized
    fun publish(session: WorkSession) = close(session, Status.PUBLISHED)

    /** Ends [session] as REJECTED, giving each of its elements back its state before the session. */
    fun reject(session: WorkSession) {
        // The store's lock is not held while a repository restores, as repositories take it after their own.
        synchronized(this) { session.entries.toList() }.forEach { repositories.getValue(it.type).restore(it.key, it.stateBefore) }
        close(session, Status.REJECTED)
    }

    @Synchronized
    private fun close(session: WorkSession, status: Status) {
        session.status = status
        session.endDate = LocalDateTime.now()
    }
}
