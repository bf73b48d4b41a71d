package io.oblevik.studio.app.worksession.repository

import io.oblevik.studio.app.worksession.dto.WorkSessionOperation
import io.oblevik.studio.domain.commons.ElementType
import java.time.LocalDateTime

/** One change of an element: its new [state], null once deleted. */
data class HistoryEvent<T>(
    val version: Int,
    val author: String,
    val date: LocalDateTime,
    val operation: WorkSessionOperation,
    val state: T?,
)

/**
 * The store of one kind of work-session element (functions, decision tables, flows, domain
 * elements), keyed by profile and code. Every change applies at once, adds a history event and is
 * recorded in the current user's open work session.
 */
class WorkSessionElementRepository<T : Any>(
    val elementType: ElementType,
    private val workSessions: WorkSessionStore,
    /** The value as stored under a key, for values that hold their own profile. */
    private val placed: (T, ElementKey) -> T = { value, _ -> value },
) {
    private val current = mutableMapOf<ElementKey, T>()
    private val histories = mutableMapOf<ElementKey, MutableList<HistoryEvent<T>>>()

    init {
        workSessions.register(this)
    }

    @Synchronized
    fun find(profileCode: String?, code: String): T? = current[ElementKey(profileCode, code)]

    /** Every stored element, by key. */
    @Synchronized
    fun all(): Map<ElementKey, T> = current.toMap()

    /** Elements of [profileCode], or all of them when it is null. */
    @Synchronized
    fun inProfile(profileCode: String?): List<T> =
        current.filterKeys { profileCode == null || it.profileCode == profileCode }.values.toList()

    /** Creates or replaces the element. */
    @Synchronized
    fun save(profileCode: String?, code: String, value: T) = change(ElementKey(profileCode, code), value, true)

    @Synchronized
    fun delete(profileCode: String?, code: String) = change(ElementKey(profileCode, code), null, true)

    /** Deletes every element of [profileCode] at once, outside any work session; returns how many there were. */
    @Synchronized
    fun removeProfile(profileCode: String): Int {
        val keys = current.keys.filter { it.profileCode == profileCode }
        keys.forEach { change(it, null, false) }
        return keys.size
    }

    /**
     * Moves the element to [to] (rename, or another profile), storing [value] there as an update that
     * carries its history along; [from] keeps its own events, ended by a delete, for a reject to go on from.
     */
    @Synchronized
    fun move(from: ElementKey, to: ElementKey, value: T) {
        val events = histories[from].orEmpty().toMutableList()
        change(from, null, true)
        histories[to] = events
        change(to, placed(value, to), true)
    }

    /** The events of the element, oldest first. */
    @Synchronized
    fun history(profileCode: String?, code: String): List<HistoryEvent<T>> = histories[ElementKey(profileCode, code)].orEmpty().toList()

    /** Puts back a state remembered by a rejected work session. */
    @Synchronized
    internal fun restore(key: ElementKey, state: Any?) {
        @Suppress("UNCHECKED_CAST")
        change(key, state as T?, false)
    }

    private fun change(key: ElementKey, value: T?, inSession: Boolean) {
        val before = current[key]
        if (before == null && value == null) return
        if (value == null) current.remove(key) else current[key] = value
        val events = histories.getOrPut(key) { mutableListOf() }
        val operation = when {
            events.lastOrNull()?.state == null -> WorkSessionOperation.CREATE
            value == null -> WorkSessionOperation.DELETE
            else -> WorkSessionOperation.UPDATE
        }
        events += HistoryEvent((events.lastOrNull()?.version ?: 0) + 1, workSessions.currentUser(), LocalDateTime.now(), operation, value)
        if (inSession) workSessions.recordChange(elementType, key, before, value)
    }
}
