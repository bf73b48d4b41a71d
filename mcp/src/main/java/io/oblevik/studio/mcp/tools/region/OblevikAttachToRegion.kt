/*
 * Exposes attaching elements to region versions as an MCP tool. execute first checks the profile
 * code through validateProfileCode, then builds an AttachToRegionRequest holding only type, codes
 * and versions, and validates it. The region and profile codes are supplied separately when the
 * request becomes the facade command, and the facade result is returned as JSON.
 */
package io.oblevik.studio.mcp.tools.region

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.region.`in`.adapter.mvc.AttachToRegionRequest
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

class OblevikAttachToRegion(
    private val facade: RegionFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_attach_to_region",
        description = """
            Attach one or more elements (decision tables, functions, flows or domain elements)
            to specific versions of a region. All attached elements become bound to the given
            region versions within the given profile.
        """.trimIndent(),
        inputSchema = schema(
            properties = arrayOf(
                "type" to enumProp("Element type: one of DOMAIN, DECISION_TABLE, FUNCTION, FLOW", ElementType.entries.map { it.name }),
                "codes" to strArrProp("Codes of elements to attach"),
                "regionCode" to strProp("Target region code"),
                "versions" to strArrProp("Region version codes to attach to"),
                "profileCode" to strProp("Profile code (required)"),
            ),
            required = listOf("type", "codes", "regionCode", "versions", "profileCode"),
        ),
    )

    override fun execute(arguments: Map<String, *>): String {
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        val request = validator.validate(buildRequest(arguments))

        // regionCode and profileCode are not part of the request object, so they skip the
        // validator and are read again from the arguments here; profileCode is therefore read
        // twice, once for the check and once for the command.
        val result = facade.attach(
            request.toCommand(arguments.notBlank("regionCode"), arguments.notBlank("profileCode")),
        )

        return mapper.writeValueAsString(result)
    }

    /**
     * Turning the lists into sets drops duplicates and order, so codes ["A", "A", "B"] reach the
     * request as {A, B}.
     */
    private fun buildRequest(args: Map<String, *>): AttachToRegionRequest =
        AttachToRegionRequest(
            type = args.enum<ElementType>("type"),
            codes = args.strList("codes").toSet(),
            versions = args.strList("versions").toSet(),
        )
}
