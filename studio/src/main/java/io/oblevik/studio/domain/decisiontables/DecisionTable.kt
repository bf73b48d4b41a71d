package io.oblevik.studio.domain.decisiontables

import java.time.LocalDateTime

/**
 * A decision table ("parameter"): rows of cells, one per level. A row matches a context when each input
 * level's cell matches the value at the level's [InputLevel.source] by its [InputLevel.matcher]; its
 * output cells are then the result. A dictionary ([userDefinedType]) has no inputs: its rows list the
 * values a level of that type may hold. An [alias] mirrors the rows of the table [masterName].
 */
data class DecisionTable(
    val code: String,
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
    val inputs: List<InputLevel>,
    val outputs: List<OutputLevel>,
    val sorts: List<Sort>,
    val rows: List<MatrixRow> = emptyList(),
    val lastUpdate: LocalDateTime? = null,
    val lastUpdateBy: String? = null,
) {
    /** The level codes in cell order: the inputs, then the outputs, each by index. */
    fun columns(): List<String> = inputs.map { it.code } + outputs.map { it.code }

    companion object {
        /** The level types besides dictionary codes. */
        val TYPES = setOf("string", "integer", "number", "date", "boolean", "datetime", "localDate", "localDateTime")

        /** The input matchers besides equality (null). */
        val MATCHERS = setOf(
            "between/ii", "between/ie", "between/ei", "in", "not in",
            "contains/all", "contains/any", "contains/none", "text/like", "text/regex",
        )

        /** A reference cell such as `$p code`: the marker (f function, u util function, p table, w flow) and the code. */
        val REFERENCE = Regex("""\$([fpuw])\s*([^\s(]+).*""")
    }
}

/** An input column: its cells are matched against the context value at [source]. */
data class InputLevel(
    val code: String,
    val name: String,
    val type: String,
    val source: String,
    val matcher: String?,
    val index: Int,
    val optional: Boolean,
    val union: Boolean,
    val reverseMatcher: Boolean,
)

data class OutputLevel(val code: String, val name: String, val type: String, val index: Int, val blob: Boolean, val array: Boolean)

/** The order of results by one output level. */
data class Sort(
    val order: Int,
    val outputLevelCode: String,
    val orderDirection: String,
    val language: String? = null,
    val sensitive: Boolean = false,
    val alphanumeric: Boolean = false,
)

/** One row: its cell text by level code; `*` matches anything, a cell of a between matcher reads `a - b`. */
data class MatrixRow(val id: Int, val cells: Map<String, String?>) {
    fun values(columns: List<String>): List<String?> = columns.map { cells[it] }
}
