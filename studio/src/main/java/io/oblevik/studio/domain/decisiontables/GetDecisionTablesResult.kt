package io.oblevik.studio.domain.decisiontables

import java.time.LocalDateTime

/** One page of decision tables and the number of all that match. */
data class GetDecisionTablesResult(
    val decisionTables: List<Item>,
    val totalCount: Long,
    val pageNumber: Int,
    val pageSize: Int,
) {
    /** [source]: WORK_SESSION when the caller's open work session changed the table, else PUBLISHED. */
    data class Item(
        val code: String,
        val name: String,
        val description: String?,
        val tags: Set<String>,
        val inputLevels: List<InputLevel>,
        val lastUpdate: LocalDateTime?,
        val alias: Boolean,
        val source: String,
    )
}
