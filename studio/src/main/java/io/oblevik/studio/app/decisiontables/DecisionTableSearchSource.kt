/*
 * Answers text searches and find-usages queries over the decision tables held in the work-session
 * repository. Both methods walk the tables that scope picks for the query's profile. Each hit is
 * put into one of two lists: DecisionTableMatrixElement entries go to the matrix list, and all
 * others go to the table list. location builds the position of every entry from the table and its
 * key. search tests each field with query.matches, while findUsages compares level sources, level
 * types, alias masters and matrix cells with the target code.
 */
package io.oblevik.studio.app.decisiontables

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.search.SearchSource
import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.app.worksession.repository.ElementKey
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.domain.decisiontables.DecisionTable
import io.oblevik.studio.domain.search.DecisionTableElement
import io.oblevik.studio.domain.search.DecisionTableMatrixElement
import io.oblevik.studio.domain.search.SearchElement
import io.oblevik.studio.domain.search.SearchResult
import io.oblevik.studio.domain.search.SearchResult.Entry
import io.oblevik.studio.domain.search.SearchResult.Location
import io.oblevik.studio.domain.search.SearchTargetType
import org.springframework.stereotype.Component

/** Decision tables in searches, and the usages of elements inside decision tables and their matrices. */
@Component
class DecisionTableSearchSource(private val repository: WorkSessionElementRepository<DecisionTable>) : SearchSource {

    /** Matches code, name, description, tags, level codes and sources, and matrix cells. */
    override fun search(query: SearchQuery): SearchResult {
        val tables = mutableListOf<Entry>()
        val cells = mutableListOf<Entry>()
        // A null profile code searches the tables of every profile, not only those without one.
        scope(query.profileCode).forEach { (key, table) ->
            fun add(element: SearchElement, value: String?, place: String? = null) {
                // A field is reported only when the query asked for its element in one of the two
                // element sets, whatever its value.
                val wanted = element in query.decisionTableElements || element in query.decisionTableMatrixElements
                if (wanted && query.matches(value)) {
                    (if (element is DecisionTableMatrixElement) cells else tables) += Entry(element, location(key, table, place), value)
                }
            }
            add(DecisionTableElement.CODE, table.code)
            add(DecisionTableElement.NAME, table.name)
            add(DecisionTableElement.DESCRIPTION, table.description)
            table.tags.forEach { add(DecisionTableElement.TAG, it) }
            table.inputs.forEach {
                // Each input level is tested twice, by its code and by its source, and both are
                // placed at the level's code, so a level matching on both yields two entries.
                add(DecisionTableElement.INPUT_LEVEL, it.code, it.code)
                add(DecisionTableElement.INPUT_LEVEL, it.source, it.code)
            }
            table.outputs.forEach { add(DecisionTableElement.OUTPUT_LEVEL, it.code, it.code) }
            table.rows.forEach { row ->
                row.cells.forEach { (level, value) -> add(DecisionTableMatrixElement.VALUE, value, "row ${row.id}, $level") }
            }
        }
        return SearchResult(decisionTable = tables, decisionTableMatrix = cells)
    }

    /**
     * Input levels whose source names the target, matrix cells referring to it (`$f` a function, `$p`
     * a table, `$w` a flow, written without `{FLOW}`), and for a table also its aliases and the levels
     * typed by it (a dictionary).
     */
    override fun findUsages(query: FindUsagesQuery): SearchResult {
        val flow = query.targetType == SearchTargetType.FLOW
        // For flows the prefix is removed from the target and, in same, from every candidate, so a
        // code written with or without the flow prefix matches either form.
        val target = if (flow) FlowPrefix.withoutPrefix(query.code) else query.code
        // The when needs no else because it covers every SearchTargetType; the marker must equal
        // the first group of a reference for the reference to count.
        val marker = when (query.targetType) {
            SearchTargetType.FUNCTION -> "f"
            SearchTargetType.DECISION_TABLE -> "p"
            SearchTargetType.FLOW -> "w"
        }
        fun same(code: String) = (if (flow) FlowPrefix.withoutPrefix(code) else code) == target
        // A text refers to the target only when, after trimming, it matches
        // DecisionTable.REFERENCE as a whole and its two groups give this marker and a code equal
        // to the target; null or non-matching text gives false.
        fun refers(text: String?) = text?.trim()?.let { DecisionTable.REFERENCE.matchEntire(it) }
            ?.destructured?.let { (m, code) -> m == marker && same(code) } == true

        val tables = mutableListOf<Entry>()
        val cells = mutableListOf<Entry>()
        scope(query.profileCode).forEach { (key, table) ->
            val tableTarget = query.targetType == SearchTargetType.DECISION_TABLE
            // A table target skips its own table, which is identified by the query's profile and
            // code, so it does not report itself as a usage.
            if (tableTarget && key == ElementKey(query.profileCode, query.code)) return@forEach
            fun hit(element: SearchElement, place: String, value: String?) =
                (if (element is DecisionTableMatrixElement) cells else tables).add(Entry(element, location(key, table, place), value))
            // A level counts when its trimmed source is the target code itself or a reference to
            // it; it yields one entry even when both hold.
            table.inputs.filter { same(it.source.trim()) || refers(it.source) }.forEach { hit(DecisionTableElement.INPUT_LEVEL, it.code, it.source) }
            if (tableTarget) {
                // An alias of the target is reported once per alias table, placed at "alias".
                if (table.alias && table.masterName == target) hit(DecisionTableElement.CODE, "alias", target)
                // Levels whose type is the target table use it as a dictionary; these are reported
                // for both inputs and outputs.
                table.inputs.filter { it.type == target }.forEach { hit(DecisionTableElement.INPUT_LEVEL, it.code, target) }
                table.outputs.filter { it.type == target }.forEach { hit(DecisionTableElement.OUTPUT_LEVEL, it.code, target) }
            }
            table.rows.forEach { row ->
                row.cells.filterValues { refers(it) }.forEach { (level, value) -> hit(DecisionTableMatrixElement.VALUE, "row ${row.id}, $level", value) }
            }
        }
        return SearchResult(decisionTable = tables, decisionTableMatrix = cells)
    }

    /** The tables of [profileCode], or all when it is null. */
    private fun scope(profileCode: String?) = repository.all().filterKeys { profileCode == null || it.profileCode == profileCode }

    private fun location(key: ElementKey, table: DecisionTable, place: String?) = Location(table.code, table.name, place, key.profileCode)
}
