package io.oblevik.studio.app.decisiontables.usecase

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.validation.ValidationMessage
import io.oblevik.studio.app.validation.ValidationResult
import io.oblevik.studio.app.worksession.repository.ElementKey
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.decisiontables.DecisionTable
import io.oblevik.studio.domain.decisiontables.MatrixRow
import org.springframework.stereotype.Component
import java.time.LocalDate
import java.time.LocalDateTime

/** Fails with a validation error of [code]. */
internal fun invalid(code: MessageCode, vararg parameters: Any?): Nothing =
    throw BusinessValidationException(ValidationResult(listOf(ValidationMessage.error(code, *parameters))))

private val DIRECTIONS = listOf("ascending", "descending")
private val RANGE = Regex("""(.+?) - (.+)""")

/**
 * The decision tables of each scope (no profile, or one profile) in the work-session repository, and
 * the rules every stored table keeps. Both decision-table facades work through it.
 */
@Component
class DecisionTableStore(
    val repository: WorkSessionElementRepository<DecisionTable>,
    private val workSessions: WorkSessionStore,
) {
    fun get(profileCode: String?, code: String): DecisionTable =
        repository.find(profileCode, code) ?: throw StudioException(MessageCode.DECISION_TABLE_NOT_FOUND, code, profileCode ?: "none")

    /** Looks up the other tables of a scope (dictionaries, masters). */
    fun finder(profileCode: String?): (String) -> DecisionTable? = { repository.find(profileCode, it) }

    /** Whether the current user's open work session holds the table. */
    fun isOpen(profileCode: String?, code: String): Boolean = workSessions.openSession()?.entries.orEmpty()
        .any { it.type == ElementType.DECISION_TABLE && it.key == ElementKey(profileCode, code) }

    /** Stores [table] stamped with the time and the current user; returns what was stored. */
    fun save(profileCode: String?, table: DecisionTable): DecisionTable =
        stamped(table).also { repository.save(profileCode, it.code, it) }

    fun stamped(table: DecisionTable) = table.copy(lastUpdate = LocalDateTime.now(), lastUpdateBy = workSessions.currentUser())

    /** The id of the current user's open work session, which holds the last change. */
    fun sessionId(): Int = workSessions.openSession()!!.id

    /** The rows of [table]: an alias has its master's. */
    fun rows(profileCode: String?, table: DecisionTable): List<MatrixRow> =
        if (table.alias) table.masterName?.let { repository.find(profileCode, it) }?.rows.orEmpty() else table.rows

    /**
     * Checks [table] against the rules (level types and matchers, unique level codes, a dictionary
     * without inputs, sorts on output levels, an existing master, valid cells) and returns it with its
     * levels and sorts numbered 0.. in their given order; [find] looks up the other tables of its scope.
     */
    fun checked(table: DecisionTable, find: (String) -> DecisionTable?): DecisionTable = with(table) {
        if (userDefinedType && inputs.isNotEmpty()) invalid(MessageCode.DECISION_TABLE_DICTIONARY_WITH_INPUTS, code)
        columns().groupBy { it }.filterValues { it.size > 1 }.keys.firstOrNull()
            ?.let { invalid(MessageCode.DECISION_TABLE_DUPLICATE_LEVEL_CODE, it) }
        (inputs.map { it.code to it.type } + outputs.map { it.code to it.type }).forEach { (level, type) ->
            if (type !in DecisionTable.TYPES && find(type)?.userDefinedType != true) {
                invalid(MessageCode.DECISION_TABLE_UNKNOWN_LEVEL_TYPE, level, type)
            }
        }
        inputs.forEach {
            if (it.matcher != null && it.matcher !in DecisionTable.MATCHERS) invalid(MessageCode.DECISION_TABLE_UNKNOWN_MATCHER, it.code, it.matcher)
        }
        sorts.forEach { sort ->
            if (outputs.none { it.code == sort.outputLevelCode }) invalid(MessageCode.DECISION_TABLE_SORT_UNKNOWN_LEVEL, sort.outputLevelCode)
            if (sort.orderDirection.lowercase() !in DIRECTIONS) invalid(MessageCode.MUST_BE_ONE_OF, "orderDirection", DIRECTIONS.joinToString())
        }
        if (alias && (masterName == null || masterName == code || find(masterName)?.alias != false)) {
            invalid(MessageCode.DECISION_TABLE_MASTER_NOT_FOUND, masterName)
        }
        copy(
            inputs = inputs.sortedBy { it.index }.mapIndexed { i, level -> level.copy(index = i) },
            outputs = outputs.sortedBy { it.index }.mapIndexed { i, level -> level.copy(index = i) },
            sorts = sorts.sortedBy { it.order }.mapIndexed { i, sort -> sort.copy(order = i, orderDirection = sort.orderDirection.lowercase()) },
        ).also { checked -> checked.rows.forEach { checkRow(checked, it.values(checked.columns()), "Row ${it.id}", find) } }
    }

    /**
     * Checks the cells of one row ([row] names it in errors): one per column, each fitting its level's
     * type; a cell of a between matcher is `low - high`. Empty cells, `*` and references pass; `in`, contains
     * and text matcher cells are free text.
     */
    fun checkRow(table: DecisionTable, values: List<String?>, row: String, find: (String) -> DecisionTable?) {
        val columns = table.columns()
        if (values.size != columns.size) invalid(MessageCode.MATRIX_ROW_VALUES_COUNT, row, columns.size, values.size)
        val levels = table.inputs.map { Triple(it.code, it.type, it.matcher) } + table.outputs.map { Triple(it.code, it.type, null) }
        levels.zip(values).forEach { (level, value) ->
            val (code, type, matcher) = level
            if (value.isNullOrBlank() || value == "*" || DecisionTable.REFERENCE.matches(value)) return@forEach
            val between = matcher?.startsWith("between/") == true
            if (matcher != null && !between) return@forEach
            val bounds = if (between) RANGE.matchEntire(value.trim())?.destructured?.toList() else listOf(value)
            if (bounds == null || !bounds.all { (between && it.trim() == "*") || fits(it.trim(), type, find) }) {
                invalid(MessageCode.MATRIX_INVALID_CELL_VALUE, row, code, value, if (between) "a range 'low - high' of $type" else "a $type value")
            }
        }
    }

    private fun fits(value: String, type: String, find: (String) -> DecisionTable?): Boolean = when (type) {
        "integer" -> value.toLongOrNull() != null
        "number" -> value.toBigDecimalOrNull() != null
        "boolean" -> value.lowercase() in setOf("true", "false")
        "date", "localDate" -> runCatching { LocalDate.parse(value) }.isSuccess
        "datetime", "localDateTime" -> runCatching { LocalDateTime.parse(value) }.isSuccess
        "string" -> true
        else -> find(type)?.let { dictionary ->
            val first = dictionary.outputs.firstOrNull()?.code
            dictionary.rows.any { it.cells[first] == value }
        } ?: true
    }
}
