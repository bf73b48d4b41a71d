/*
 * Deletes flows by code, guarded by a usage check. Unless confirm is true, each code is searched
 * for elements that reference it, and any hit returns a blocked response without deleting
 * anything. The profile code is validated first and then scopes both the search and the deletion.
 * The result writer is told whether usages were checked within a profile or the user overrode the
 * check.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.studio.app.flow.`in`.adapter.mvc.DeleteFlowsRequest
import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.domain.search.SearchTargetType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.blockedByUsagesResponse
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.usagesOf
import io.oblevik.studio.mcp.tools.validateProfileCode
import io.oblevik.studio.mcp.tools.writeDeleteResult
import tools.jackson.databind.ObjectMapper

class OblevikDeleteFlow(
    private val facade: FlowFacade,
    private val mapper: ObjectMapper,
    private val searchFacade: SearchFacade,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_delete_flow",
        description = "Delete one or more flows by code.",
        inputSchema = schema(
            "codes" to strArrProp("List of flow codes to delete"),
            "profileCode" to strProp(
                "Optional profile code to run the deletion in. Also scopes the usage check: domain " +
                    "attribute usages are checked only within this profile (not at all when omitted)."
            ),
            "confirm" to boolProp(
                "Required (set to true) to delete a flow that is used by other elements. " +
                    "Leave false first to check for usages, then confirm with the user before retrying."
            ),
            required = listOf("codes"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.nullOrNotBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val request = validator.validate(buildRequest(arguments))
        // A missing confirm counts as false, so a plain call always runs the usage check first.
        val confirm = arguments.boolOr("confirm", false)
        // Domain attribute usages can only be checked when a profile scopes the search.
        val domainSearched = profileCode != null

        // With confirm true the search is skipped entirely, and deletion goes ahead even for flows
        // that are still referenced.
        if (!confirm) {
            val usagesByCode = findUsagesByCode(request.codes, profileCode)
            if (usagesByCode.isNotEmpty()) {
                return mapper.writeValueAsString(blockedByUsagesResponse(usagesByCode, domainSearched))
            }
        }

        // The flag is false only when the call was unconfirmed and had no profile. For example,
        // confirm=false, profileCode=null and no usages found gives false.
        return writeDeleteResult(mapper, facade.deleteFlows(request.toCommand(profileCode)), confirm || domainSearched)
    }

    private fun buildRequest(arguments: Map<String, Any?>) = DeleteFlowsRequest(codes = arguments.strList("codes"))

    /**
     * "{FLOW}" is stripped before searching, so prefixed and plain codes look up the same flow.
     * filterValues keeps only the codes that have usages, so an empty map means nothing blocks the
     * deletion. Duplicate codes collapse into one key.
     */
    private fun findUsagesByCode(codes: List<String>, profileCode: String?): Map<String, List<String>> =
        codes
            .associateWith { usagesOf(searchFacade, it.removePrefix("{FLOW}"), profileCode, SearchTargetType.FLOW) }
            .filterValues { it.isNotEmpty() }

}
