/*
 * Exposes a read-only listing of all regions for one profile as an MCP tool. execute reads the
 * profile code, checks it through validateProfileCode, queries the facade with a
 * GetRegionListQuery and returns the result as JSON.
 */
package io.oblevik.studio.mcp.tools.region

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.region.dto.GetRegionListQuery
import io.oblevik.studio.app.region.usecase.RegionFacade
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikListRegions(
    private val facade: RegionFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_list_regions",
        description = """
            List all regions with their versions and timelines for a given profile.
            Use this before calling oblevik_attach_to_region or oblevik_detach_from_region
            to discover available region codes and version codes.
        """.trimIndent(),
        inputSchema = schema(
            properties = arrayOf(
                "profileCode" to strProp("Profile code (required)"),
            ),
            required = listOf("profileCode"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, *>): String {
        // The code is read with str rather than the notBlank used elsewhere, and no request
        // validator runs because the query is built directly.
        val profileCode = arguments.str("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val result = facade.getAll(GetRegionListQuery(profileCode))
        return mapper.writeValueAsString(result)
    }
}
