/*
 * Exposes a read-only MCP tool that lists a profile's functions as summaries without source code.
 * execute checks the optional profile code and builds a paged, filtered listing query from the raw
 * argument map through buildQuery and buildRequestFilters. It runs the query on the facade and
 * writes each returned entry as a FunctionSummary in JSON. The profile code is read from the
 * arguments twice, once for validation and once in buildQuery, so both reads must use the same
 * key.
 */
package io.oblevik.studio.mcp.tools.function

import io.oblevik.studio.app.function.dto.GetFunctionListingQuery
import io.oblevik.studio.app.function.`in`.adapter.mvc.GetFunctionRequestFilters
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.domain.function.StudioFunction
import io.oblevik.studio.domain.function.vo.FunctionType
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

import java.time.LocalDateTime

import org.springframework.data.domain.PageRequest

import tools.jackson.databind.ObjectMapper

class OblevikListFunctions(
    private val facade: FunctionFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort
) : McpTool {

    /**
     * No property is required, so an empty argument map lists page 0 with a page size of
     * Int.MAX_VALUE, which is every matching function.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_list_functions",
        description = "List functions (Groovy/Python scripts). Returns code, type, description, tags and last update. " +
            "Use oblevik_get_function to retrieve full source code. Large profiles can hold hundreds of functions; use pageSize/filterCode/filterTags/filterTypes to avoid huge results.",
        inputSchema = schema(
            "profileCode" to strProp("Optional profile code"),
            "pageSize" to intProp("Optional max number of functions to return (default: all)"),
            "pageNumber" to intProp("Optional 0-based page number (default: 0)"),
            "filterCode" to strProp("Optional filter: return only functions whose code matches this text"),
            "filterTags" to strArrProp("Optional filter: return only functions having these tags"),
            "filterTypes" to strArrProp("Optional filter: function types, e.g. GROOVY / PYTHON")
        ),
        readOnly = true
    )

    /**
     * The profile is checked before the filters are validated and before the facade is called.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = nullOrNotBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val query = buildQuery(arguments)
        val listing = facade.getFunctionListing(query)
        // The output is a bare JSON array built only from listing.entries; nothing else from the
        // listing is written.
        return mapper.writeValueAsString(listing.entries.map { it.toSummary() })
    }

    /**
     * Unwraps the code and description value objects, and a null description stays null.
     */
    private fun StudioFunction.toSummary() = FunctionSummary(
        code = code.code,
        type = type,
        description = description?.description,
        tags = tags,
        lastUpdate = lastUpdate,
        profileCode = profileCode
    )

    private fun buildQuery(arguments: Map<String, Any?>): GetFunctionListingQuery {
        val pageNumber = arguments.intOrNull("pageNumber") ?: 0
        // A missing pageSize falls back to one unbounded page, and coerceAtLeast(1) turns 0 or a
        // negative value into 1 (for example -5 becomes 1), since PageRequest.of rejects sizes
        // below one.
        val pageSize = (arguments.intOrNull("pageSize") ?: Int.MAX_VALUE).coerceAtLeast(1)
        // The filters pass through validator.validate, and the validated object is the one
        // converted into query filters.
        val filters = validator.validate(buildRequestFilters(arguments))
        return GetFunctionListingQuery(
            profileCode = nullOrNotBlank(arguments, "profileCode"),
            pageable = PageRequest.of(pageNumber, pageSize),
            filters = filters.toQueryFilters()
        )
    }

    private fun buildRequestFilters(arguments: Map<String, Any?>): GetFunctionRequestFilters {
        // An empty array and a missing key both give null here rather than an empty set, and toSet
        // drops duplicates, so ["a","a"] becomes {"a"}.
        val tags = arguments.strList("filterTags").toSet().takeIf { it.isNotEmpty() }
        val types = arguments.strList("filterTypes").toSet().takeIf { it.isNotEmpty() }
        // These are positional arguments: only the code text, types and tags are filled, and the
        // other four slots are passed null.
        return GetFunctionRequestFilters(arguments.strOrNull("filterCode"), null, types, tags, null, null, null)
    }

    // Lightweight summary entry; source code is omitted
    private data class FunctionSummary(
        val code: String,
        val type: FunctionType,
        val description: String?,
        val tags: Set<String>,
        val lastUpdate: LocalDateTime,
        val profileCode: String?
    )
}
