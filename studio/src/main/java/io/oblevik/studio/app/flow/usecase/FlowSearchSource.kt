/*
 * Lets the search feature look through flows. search tests the texts of each flow against the
 * query, while findUsages scans node actions for calls to a target. Both read the flows of the
 * queried profile on each call, strip the prefix from codes in results and build locations with
 * the same helper.
 */
package io.oblevik.studio.app.flow.usecase

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.search.SearchSource
import io.oblevik.studio.app.search.`in`.port.FindUsagesQuery
import io.oblevik.studio.app.search.`in`.port.SearchQuery
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.domain.flow.Flow
import io.oblevik.studio.domain.flow.FlowAction
import io.oblevik.studio.domain.flow.FlowActionType
import io.oblevik.studio.domain.search.FlowElement
import io.oblevik.studio.domain.search.SearchResult
import io.oblevik.studio.domain.search.SearchTargetType
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/** Flows in search and usages: the flows of the queried profile, or all flows without one. Codes go out without `{FLOW}`. */
@Component
class FlowSearchSource(private val flows: WorkSessionElementRepository<Flow>, private val mapper: ObjectMapper) : SearchSource {
    /** Looks in the code, description, tags and every text or number of the body. */
    override fun search(query: SearchQuery): SearchResult = SearchResult(
        flow = flows.inProfile(query.profileCode).flatMap { flow ->
            val fields = listOf(FlowElement.CODE to FlowPrefix.withoutPrefix(flow.code), FlowElement.DESCRIPTION to flow.description?.description) +
                flow.tags.orEmpty().map { FlowElement.TAG to it } +
                texts(mapper.valueToTree(flow.body)).map { FlowElement.BODY to FlowPrefix.withoutPrefix(it) }
            // Only fields whose kind is in query.flowElements are tested; each match becomes one
            // entry located at the flow, with no node.
            fields.filter { (element, text) -> element in query.flowElements && query.matches(text) }
                .map { (element, text) -> SearchResult.Entry(element, location(flow, null), text) }
        },
    )

    /** Nodes whose action calls the queried function, decision table (also `code[output]`) or other flow. */
    override fun findUsages(query: FindUsagesQuery): SearchResult {
        // Flow targets are compared without the prefix, so a code given with or without it finds
        // the same calls.
        val target = if (query.targetType == SearchTargetType.FLOW) FlowPrefix.withoutPrefix(query.code) else query.code
        return SearchResult(
            flow = flows.inProfile(query.profileCode)
                .filterNot { query.targetType == SearchTargetType.FLOW && FlowPrefix.withoutPrefix(it.code) == target }
                .flatMap { flow ->
                    flow.body.nodes.mapNotNull { node ->
                        node.action?.takeIf { it.calls(query.targetType) == target }
                            ?.let { SearchResult.Entry(FlowElement.BODY, location(flow, node.id), it.value) }
                    }
                },
        )
    }

    /** The code of the element of [type] the action calls, or null for another type. */
    private fun FlowAction.calls(type: SearchTargetType): String? = when {
        // Function actions name the function directly in their value.
        type == SearchTargetType.FUNCTION && this.type == FlowActionType.FUNCTION -> value
        // A decision-table value may carry an output in brackets: dt1[score] counts as a call to
        // dt1.
        type == SearchTargetType.DECISION_TABLE && this.type == FlowActionType.DECISION_TABLE -> value.substringBefore('[')
        // FLOW values are stored prefixed, so the prefix is removed before comparing with the
        // target.
        type == SearchTargetType.FLOW && this.type == FlowActionType.FLOW -> FlowPrefix.withoutPrefix(value)
        else -> null
    }

    /**
     * Both the id and the name of the location are the code without prefix; node id x becomes the
     * text node x.
     */
    private fun location(flow: Flow, nodeId: String?): SearchResult.Location {
        val code = FlowPrefix.withoutPrefix(flow.code)
        return SearchResult.Location(code, code, nodeId?.let { "node $it" }, flow.profileCode)
    }

    /**
     * Walks the body tree depth first. Objects and arrays contribute the values of their children,
     * but not their keys. Nulls contribute nothing, and every other leaf contributes its text
     * form.
     */
    private fun texts(node: JsonNode): List<String> = when {
        node.isContainer -> node.values().flatMap { texts(it) }
        node.isNull -> emptyList()
        else -> listOf(node.asString())
    }
}
