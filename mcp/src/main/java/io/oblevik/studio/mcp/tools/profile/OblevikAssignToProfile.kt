/*
 * Exposes an MCP tool that moves elements of one type into a target profile. Arguments are built
 * into an AssignToProfileRequest, checked by the request validator, and then both profile codes
 * are checked through GetProfilesPort before the facade receives a command. The result is
 * serialised to JSON with the shared ObjectMapper. The target code is not part of the request; it
 * is joined to it only when the command is created.
 */
package io.oblevik.studio.mcp.tools.profile

import io.oblevik.studio.app.profile.ProfileFacade
import io.oblevik.studio.app.profile.`in`.adapter.mvc.AssignToProfileRequest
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
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

class OblevikAssignToProfile(private val facade: ProfileFacade, private val mapper: ObjectMapper, private val validator: McpRequestValidator, private val getProfilesPort: GetProfilesPort) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_assign_to_profile",
        description = """
        Assign one or more elements (decision tables, functions, flows or domain elements)
        to a profile. If the element already belongs to a profile, pass currentProfileCode;
        omit it when assigning elements that currently have no profile. Rejected for flows
        with a configured Domain node — remove that node's configuration first.
        """.trimIndent(),
        inputSchema = schema(properties = arrayOf(
            "type" to enumProp("Element type", ElementType.entries.map { it.name }),
            "codes" to strArrProp("Codes of elements to assign"),
            "newProfileCode" to strProp("Target profile code"),
            "currentProfileCode" to strProp("Current profile code (optional — required only if element already belongs to a profile)"),
        ), required = listOf("type", "codes", "newProfileCode")),
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // Shape validation runs first, so a malformed request fails before any profile lookup goes
        // through the port.
        val request = validator.validate(arguments.buildRequest())
        validateProfileCode(arguments.str("newProfileCode"), getProfilesPort)
        // currentProfileCode is optional and read with strOrNull, so this check receives null when
        // the argument is absent; how null is treated is left to validateProfileCode.
        validateProfileCode(arguments.strOrNull("currentProfileCode"), getProfilesPort)
        // newProfileCode is read from the raw arguments a second time here because the request has
        // no field for it.
        val result = facade.assignToProfile(request.toCommand(arguments.str("newProfileCode")))
        return mapper.writeValueAsString(result)
    }

    /**
     * Duplicate codes collapse through toSet, so codes ["A","A"] yield a single element to assign.
     */
    private fun Map<String, Any?>.buildRequest() = AssignToProfileRequest(
        type = enum<ElementType>("type"),
        codes = strList("codes").toSet(),
        currentProfileCode = strOrNull("currentProfileCode"),
    )
}
