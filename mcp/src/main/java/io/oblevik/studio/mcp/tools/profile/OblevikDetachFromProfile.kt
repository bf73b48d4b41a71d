/*
 * Exposes an MCP tool that removes elements of one type from the profile they belong to. Arguments
 * become a DetachFromProfileRequest, and the request validator checks it. The current profile code
 * is then checked through GetProfilesPort. The facade receives the command built from the request,
 * and its result is returned as JSON through the shared ObjectMapper.
 */
package io.oblevik.studio.mcp.tools.profile

import io.oblevik.studio.app.profile.ProfileFacade
import io.oblevik.studio.app.profile.`in`.adapter.mvc.DetachFromProfileRequest
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.enum
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

class OblevikDetachFromProfile(private val facade: ProfileFacade, private val mapper: ObjectMapper, private val validator: McpRequestValidator, private val getProfilesPort: GetProfilesPort) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_detach_from_profile",
        description = """
        Detach one or more elements (decision tables, functions, flows or domain elements)
        from their current profile. After detach the elements are no longer scoped to
        any profile. Rejected for flows that have a configured Domain node — remove that
        node's configuration first.
        """.trimIndent(),
        inputSchema = schema(properties = arrayOf(
            "type" to enumProp("Element type", ElementType.entries.map { it.name }),
            "codes" to strArrProp("Codes of elements to detach"),
            "currentProfileCode" to strProp("Current profile code the elements belong to (required)"),
        ), required = listOf("type", "codes", "currentProfileCode")),
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val request = validator.validate(arguments.buildRequest())
        // Unlike assignment, currentProfileCode is required by the schema and read with str rather
        // than strOrNull.
        validateProfileCode(arguments.str("currentProfileCode"), getProfilesPort)
        // toCommand takes no extra argument because the request already carries the profile code.
        val result = facade.detachFromProfile(request.toCommand())
        return mapper.writeValueAsString(result)
    }

    /**
     * toSet drops repeated codes, so the same element listed twice is detached once.
     */
    private fun Map<String, Any?>.buildRequest() = DetachFromProfileRequest(
        type = enum<ElementType>("type"),
        codes = strList("codes").toSet(),
        currentProfileCode = str("currentProfileCode"),
    )
}
