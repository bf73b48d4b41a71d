/*
 * Exposes decision-table listing as a read-only MCP tool. execute checks the optional profile code
 * and builds a paged, filtered list query from the raw argument map. It hands that query to the
 * facade and returns the result serialized by the injected mapper. The request filters pass
 * through the validator before toQueryFilters converts them into query filters.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableListQuery
import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.GetDecisionTableListRequestFilters
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.domain.decisiontables.GetDecisionTablesResult
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.intOrNull
import io.oblevik.studio.mcp.tools.intProp
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import org.springframework.data.domain.PageRequest
import tools.jackson.databind.ObjectMapper

class OblevikListDecisionTables(
    private val facade: DecisionTableFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_list_decision_tables",
        description = "List decision tables (also known as parameters in Oblevik). Returns code, name, " +
            "description, tags, input levels, last update, alias flag and source. Large profiles can " +
            "hold hundreds of tables; use pageSize/filterCode/filterTags to avoid huge results. The " +
            "result includes a total count.",
        inputSchema = schema(
            "profileCode" to strProp("Optional profile code"),
            "pageSize" to intProp("Optional max number of tables to return (default: all)"),
            "pageNumber" to intProp("Optional 0-based page number (default: 0)"),
            "filterCode" to strProp("Optional filter: return only tables whose code matches this text"),
            "filterTags" to strArrProp("Optional filter: return only tables having these tags"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The profile check runs before buildQuery, so it happens ahead of any argument parsing or
        // facade access. The same nullOrNotBlank value is read again in buildQuery for the query
        // itself.
        validateProfileCode(nullOrNotBlank(arguments, "profileCode"), getProfilesPort)
        val result: GetDecisionTablesResult = facade.getDecisionTables(buildQuery(arguments))
        return mapper.writeValueAsString(result)
    }

    private fun buildQuery(arguments: Map<String, Any?>): GetDecisionTableListQuery {
        val pageNumber = intOrNull(arguments, "pageNumber") ?: 0
        // Without pageSize, one page spans Int.MAX_VALUE rows, so page 0 holds every table.
        // coerceAtLeast(1) keeps the size acceptable to PageRequest.of, which rejects sizes below
        // 1. For example, pageSize 0 or -5 becomes 1.
        val pageSize = (intOrNull(arguments, "pageSize") ?: Int.MAX_VALUE).coerceAtLeast(1)
        val requestFilters = buildRequestFilters(arguments)
        // Only the value returned by validator.validate is converted with toQueryFilters.
        val filters = validator.validate(requestFilters)
        return GetDecisionTableListQuery(
            profileCode = nullOrNotBlank(arguments, "profileCode"),
            pageRequest = PageRequest.of(pageNumber, pageSize),
            filters = filters.toQueryFilters(),
        )
    }

    private fun buildRequestFilters(arguments: Map<String, Any?>): GetDecisionTableListRequestFilters {
        // Duplicate tags collapse into a set, and an empty list becomes null rather than an empty
        // set, so no tag filter is passed. For example, ["a","a"] gives {"a"} and [] gives null.
        val filterTags = strList(arguments, "filterTags").toSet().takeIf { it.isNotEmpty() }
        // Only the first positional slot (code filter) and the third (tag set) are filled; the
        // other four are passed as null.
        return GetDecisionTableListRequestFilters(
            strOrNull(arguments, "filterCode"),
            null,
            filterTags,
            null,
            null,
            null,
        )
    }
}
