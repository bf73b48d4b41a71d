/*
 * Implements an MCP tool that deletes decision tables by code, guarded by a usage check. execute
 * builds and validates a request, checks the optional profile code and, unless confirm is true,
 * asks the search facade for usages of each code. If any code has usages, a blocked response is
 * returned and nothing is deleted. Otherwise the facade deletes the tables and its result is
 * written out as JSON.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.dto.DeleteDecisionTablesCommand
import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.DeleteDecisionTablesRequest
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.domain.search.SearchTargetType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.blockedByUsagesResponse
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.usagesOf
import io.oblevik.studio.mcp.tools.validateProfileCode
import io.oblevik.studio.mcp.tools.writeDeleteResult
import tools.jackson.databind.ObjectMapper

class OblevikDeleteDecisionTable(
    private val facade: DecisionTableFacade,
    private val mapper: ObjectMapper,
    private val searchFacade: SearchFacade,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_delete_decision_table",
        description = "Delete one or more decision tables (also known as parameters in Oblevik) by code.",
        inputSchema = schema(
            "codes" to strArrProp("List of table codes to delete"),
            "profileCode" to strProp("Optional profile code to run the deletion in. Also scopes the usage check: domain attribute usages are checked only within this profile (not at all when omitted)."),
            "confirm" to boolProp("Required (set to true) to delete a decision table that is used by other elements. Leave false first to check for usages, then confirm with the user before retrying."),
            required = listOf("codes"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The codes are gathered into a set before validation, so duplicate codes in the input
        // collapse to one entry; the codes used from here on come from the validated request.
        val validated = validator.validate(buildRequest(arguments))
        val domainProfileCode = strOrNull(arguments, "profileCode")

        validateProfileCode(domainProfileCode, getProfilesPort)

        // A missing confirm counts as false, so a call without it always goes through the usage
        // check first.
        val confirm = boolOr(arguments, "confirm", default = false)
        // Records whether a profile code was given, which also scopes the usage search; the flag
        // is passed to both response writers.
        val domainSearched = domainProfileCode != null

        if (!confirm) {
            val usagesByCode = findUsagesByCode(validated.codes, domainProfileCode)
            if (usagesByCode.isNotEmpty()) {
                // Returning here skips the delete entirely; the response carries, per blocked
                // code, the usages that were found.
                return mapper.writeValueAsString(blockedByUsagesResponse(usagesByCode, domainSearched))
            }
        }

        val result = facade.deleteDecisionTables(
            DeleteDecisionTablesCommand(codes = validated.codes, profileCode = domainProfileCode)
        )
        // With confirm set to true, the flag is passed as true even when no profile code was
        // given.
        return mapper.writeDeleteResult(result, domainSearched = confirm || domainSearched)
    }

    private fun buildRequest(arguments: Map<String, Any?>) = DeleteDecisionTablesRequest(
        codes = strList(arguments, "codes").toSet(),
    )

    /**
     * Pairs each code with its usages and drops codes that have none, e.g. codes {a, b} where only
     * a is used by x give {a: [x]}; an empty map means no code is blocked.
     */
    private fun findUsagesByCode(codes: Set<String>, profileCode: String?): Map<String, List<String>> =
        codes.associateWith { searchFacade.usagesOf(it, profileCode, SearchTargetType.DECISION_TABLE) }
            .filterValues { it.isNotEmpty() }
}
