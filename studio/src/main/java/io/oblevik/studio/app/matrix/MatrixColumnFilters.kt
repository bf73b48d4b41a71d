package io.oblevik.studio.app.matrix

import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableResult

/** Column filters of a matrix search, given as texts by level code. */
object MatrixColumnFilters {
    /** The columns in cell order: the input levels, then the output levels. */
    fun levelCodes(table: GetDecisionTableResult): List<String> = table.input.levels.map { it.code } + table.output.levels.map { it.code }

    fun unknownCodes(table: GetDecisionTableResult, filters: Map<String, String>): List<String> =
        filters.keys.filterNot { it in levelCodes(table) }

    /** One slot per column: its filter text, or null. */
    fun toQueryValues(table: GetDecisionTableResult, filters: Map<String, String>): List<String?> = levelCodes(table).map { filters[it] }
}
