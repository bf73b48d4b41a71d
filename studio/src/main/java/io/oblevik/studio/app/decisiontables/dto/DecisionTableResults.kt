/*
 * Result types of the decision-table use cases. GetDecisionTableResult turns a DecisionTable into
 * a response, with input levels grouped under Input and output levels with sorts under Output. The
 * facade builds it through of for single reads, history states, saves and opens. The history, save
 * and open results wrap it, rename carries only codes, and save and open add the id of the work
 * session that holds the table.
 */
package io.oblevik.studio.app.decisiontables.dto

import io.oblevik.studio.app.matrix.dto.SearchMatrixResult.MatrixEntry
import io.oblevik.studio.app.worksession.dto.WorkSessionOperation
import io.oblevik.studio.domain.decisiontables.DecisionTable
import io.oblevik.studio.domain.decisiontables.InputLevel
import io.oblevik.studio.domain.decisiontables.OutputLevel
import io.oblevik.studio.domain.decisiontables.Sort
import java.time.LocalDateTime

/** A table's definition, levels by index; [matrix] only when asked for. */
data class GetDecisionTableResult(
    val code: String,
    val profileCode: String?,
    val name: String,
    val description: String?,
    val matchRequired: Boolean,
    val distinct: Boolean,
    val inMemory: Boolean,
    val externalSource: Boolean,
    val useDomainYaml: Boolean,
    val alias: Boolean,
    val masterName: String?,
    val userDefinedType: Boolean,
    val tags: Set<String>,
    val input: Input,
    val output: Output,
    val lastUpdate: LocalDateTime?,
    val lastUpdateBy: String?,
    val matrix: List<MatrixEntry>? = null,
) {
    /**
     * Levels are listed in the order the table holds them; after checking, this is by their index,
     * renumbered from 0.
     */
    data class Input(val levels: List<InputLevel>)

    data class Output(val levels: List<OutputLevel>, val sorts: List<Sort>)

    companion object {
        /**
         * The mapping is positional with the table's fields in scope, so the argument order must
         * follow the constructor exactly: swapping two neighbouring Booleans would still compile.
         */
        fun of(profileCode: String?, table: DecisionTable, matrix: List<MatrixEntry>? = null) = with(table) {
            GetDecisionTableResult(
                code, profileCode, name, description, matchRequired, distinct, inMemory, externalSource, useDomainYaml,
                alias, masterName, userDefinedType, tags, Input(inputs), Output(outputs, sorts), lastUpdate, lastUpdateBy, matrix,
            )
        }
    }
}

/** The events of a table, oldest first; [Event.state] is null after a delete. */
data class GetDecisionTableHistoryResult(val code: String, val events: List<Event>) {
    /**
     * state is built without a matrix, so history events never carry rows.
     */
    data class Event(
        val version: Int,
        val author: String,
        val date: LocalDateTime,
        val operation: WorkSessionOperation,
        val state: GetDecisionTableResult?,
    )
}

/** A created or changed table and the work session that holds the change. */
data class SaveDecisionTableResult(val workSessionId: Int, val table: GetDecisionTableResult)

/**
 * alreadyOpen is true when the session held the table before the call; in that case nothing was
 * saved.
 */
data class OpenDecisionTableResult(
    val code: String,
    val profileCode: String?,
    val workSessionId: Int,
    val alreadyOpen: Boolean,
    val table: GetDecisionTableResult,
)

data class RenameDecisionTableResult(val oldCode: String, val newCode: String, val profileCode: String?)
