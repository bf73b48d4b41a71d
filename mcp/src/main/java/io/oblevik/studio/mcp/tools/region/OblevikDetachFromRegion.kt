/*
 * Exposes detaching elements from regions as an MCP tool, following the attach tool's path without
 * a region or version list. The profile code is checked first, then a DetachFromRegionRequest of
 * type and codes is built and validated. toCommand receives the profile code separately, and the
 * facade runs the command. Per the definition, the detach covers every region version the elements
 * are attached to in that profile.
 */
package io.oblevik.studio.mcp.tools.region

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.region.`in`.adapter.mvc.DetachFromRegionRequest
import io.oblevik.studio.app.region.usecase.RegionFacade
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.enum
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikDetachFromRegion(
    private val facade: RegionFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_detach_from_region",
        description = """
            Detach one or more elements (decision tables, functions, flows or domain elements)
            from all region versions they are currently attached to within the given profile.
        """.trimIndent(),
        inputSchema = schema(
            properties = arrayOf(
                "type" to enumProp("Element type: one of DOMAIN, DECISION_TABLE, FUNCTION, FLOW", ElementType.entries.map { it.name }),
                "codes" to strArrProp("Codes of elements to detach"),
                "profileCode" to strProp("Profile code (required)"),
            ),
            required = listOf("type", "codes", "profileCode"),
        ),
    )

    override fun execute(arguments: Map<String, *>): String {
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        val request = validator.validate(buildRequest(arguments))

        // The profile code is read from the arguments a second time because the request object
        // does not carry it.
        val result = facade.detach(
            request.toCommand(arguments.notBlank("profileCode")),
        )

        return mapper.writeValueAsString(result)
    }

    /**
     * Codes become a set, so a code repeated in the arguments gives a single entry; the type
     * string is converted through enum into an ElementType.
     */
    private fun buildRequest(args: Map<String, *>): DetachFromRegionRequest =
        DetachFromRegionRequest(
            type = args.enum<ElementType>("type"),
            codes = args.strList("codes").toSet(),
        )
}
