/*
 * Exposes a read-only MCP tool that runs a phrase search through SearchFacade and returns the
 * facade's result as JSON. Each call first checks the optional profile code and then builds a
 * SearchRequest that selects every element category. It passes that request through
 * McpRequestValidator and turns it into a query scoped to the profile code.
 */
package io.oblevik.studio.mcp.tools.utility

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.app.search.`in`.adapter.mvc.SearchRequest
import io.oblevik.studio.domain.search.ContextElement
import io.oblevik.studio.domain.search.DecisionTableElement
import io.oblevik.studio.domain.search.DecisionTableMatrixElement
import io.oblevik.studio.domain.search.DomainElement
import io.oblevik.studio.domain.search.FlowElement
import io.oblevik.studio.domain.search.FunctionElement
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

internal class OblevikSearch(
    private val facade: SearchFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * searchPhrase is the only required input; likeSearch and profileCode may be omitted.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_search",
        description = """
            Search across decision tables, functions, flows, domain and context by phrase.
            Returns matched elements with codes, names and snippet context.""".trimIndent(),
        inputSchema = schema(
            Pair("searchPhrase", strProp("Phrase to search for")),
            Pair("likeSearch", boolProp("Use contains/like search (default: true). Set false for exact match.")),
            Pair("profileCode", strProp("Optional profile code")),
            required = listOf("searchPhrase"),
        ),
        readOnly = true,
    )

    /**
     * Order matters: the profile code is checked before the request is built or validated, and the
     * search runs only after validator.validate returns the request.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.nullOrNotBlank("profileCode")
        profileCode.validateProfileCode(getProfilesPort)
        val request = validator.validate(buildRequest(arguments))
        val result = facade.search(query = request.toQuery(profileCode))
        return mapper.writeValueAsString(result)
    }

    /**
     * Every entry of each element enum is selected, so a caller cannot narrow the search to one
     * category, and valueFilters is left null. likeSearch falls back to true when the argument is
     * missing, so {"searchPhrase": "rate"} gives the contains search. Only an explicit false asks
     * for exact match.
     */
    private fun buildRequest(arguments: Map<String, Any?>) = SearchRequest(
        searchPhrase = arguments.str("searchPhrase"),
        searchConfiguration = SearchRequest.SearchConfiguration(
            likeSearch = arguments.boolOr("likeSearch", true),
            decisionTableElements = DecisionTableElement.entries.toSet(),
            decisionTableMatrixElements = DecisionTableMatrixElement.entries.toSet(),
            functionElements = FunctionElement.entries.toSet(),
            flowElements = FlowElement.entries.toSet(),
            domainElements = DomainElement.entries.toSet(),
            contextElements = ContextElement.entries.toSet(),
            valueFilters = null,
        ),
    )
}
