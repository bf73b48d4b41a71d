/*
 * Exposes function deletion as a tool that takes an argument map and returns a JSON string.
 * execute checks the optional profile code and builds and validates a DeleteFunctionsRequest.
 * Unless confirm is true, it then looks up usages of every requested code through the search
 * facade, and any code with usages stops the call with a blocked response before anything is
 * deleted. Otherwise the facade deletes the functions, and writeDeleteResult serializes the result
 * with a flag saying whether domain attribute usages were searched.
 */
package io.oblevik.studio.mcp.tools.function

import io.oblevik.studio.app.function.`in`.adapter.mvc.DeleteFunctionsRequest
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.domain.search.SearchTargetType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.blockedByUsagesResponse
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.usagesOf
import io.oblevik.studio.mcp.tools.validateProfileCode
import io.oblevik.studio.mcp.tools.writeDeleteResult
import tools.jackson.databind.ObjectMapper

class OblevikDeleteFunction(
    private val facade: FunctionFacade,
    private val mapper: ObjectMapper,
    private val searchFacade: SearchFacade,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * Only codes is required by the schema, so profileCode and confirm may both be absent;
     * destructive = true marks the tool as one that changes data.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_delete_function",
        description = "Delete one or more functions by code.",
        inputSchema = schema(
            "codes" to strArrProp("List of function codes to delete"),
            "profileCode" to strProp("Optional profile code to run the deletion in. " +
                "Also scopes the usage check: domain attribute usages are checked only " +
                "within this profile (not at all when omitted)."),
            "confirm" to boolProp("Required (set to true) to delete a function that is used by other " +
                "elements. Leave false first to check for usages, then confirm with the user " +
                "before retrying."),
            required = listOf("codes"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.nullOrNotBlank("profileCode")
        // The profile check runs before request validation and before any usage search or
        // deletion.
        validateProfileCode(profileCode, getProfilesPort)
        val request = validator.validate(buildRequest(arguments))
        // confirm defaults to false when absent, so the usage check is the default path.
        val confirm = arguments.boolOr("confirm", false)

        // Domain attribute usages are only searched when a profile code is given.
        val domainSearched = profileCode != null

        // Without confirmation, refuse to delete functions that are still referenced elsewhere.
        if (!confirm) {
            // Usages are looked up for every requested code before anything is deleted, so one
            // referenced code blocks the whole batch, including codes that have no usages.
            val usagesByCode = findUsagesByCode(request.codes, profileCode)
            if (usagesByCode.isNotEmpty()) {
                return mapper.writeValueAsString(blockedByUsagesResponse(usagesByCode, domainSearched))
            }
        }

        // domainSearched is false only for an unconfirmed call without a profile code, where domain
        // attribute usages were never searched.
        return writeDeleteResult(
            mapper = mapper,
            result = facade.deleteFunctions(request.toCommand(profileCode)),
            domainSearched = confirm || domainSearched,
        )
    }

    /**
     * Only codes is taken from the arguments here; the profile code is applied later through
     * toCommand.
     */
    private fun buildRequest(arguments: Map<String, Any?>) = DeleteFunctionsRequest(
        codes = arguments.strList("codes"),
    )

    /**
     * Maps each requested function code to the elements still referencing it,
     * keeping only the codes that have usages.
     */
    private fun findUsagesByCode(codes: List<String>, profileCode: String?): Map<String, List<String>> {
        // associateWith keeps one entry per distinct code, and filterValues then drops empty
        // lists: for codes [a, b] where a is used by x and b by nothing, the map is {a: [x]}, and
        // an empty map lets the deletion go ahead.
        return codes.associateWith { code ->
            usagesOf(searchFacade, code, profileCode, SearchTargetType.FUNCTION)
        }.filterValues { it.isNotEmpty() }
    }
}
