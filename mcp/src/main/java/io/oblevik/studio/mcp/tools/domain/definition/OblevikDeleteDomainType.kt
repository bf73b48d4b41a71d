/*
 * Exposes a destructive tool that removes one domain type, identified by its code, from a profile.
 * Execution first checks the profile code through the profiles port. It then builds a
 * DeleteDomainTypeCommand and returns the facade's result as JSON.
 */
package io.oblevik.studio.mcp.tools.domain.definition

import io.oblevik.studio.app.hdomain.dto.DeleteDomainTypeCommand
import io.oblevik.studio.app.hdomain.usecases.DomainFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

class OblevikDeleteDomainType(
    private val facade: DomainFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_delete_domain_type",
        description = "Delete a domain type definition (schema). WARNING: removes the type and all its usages.",
        inputSchema = schema(
            "code" to strProp("Domain type code to delete"),
            "profileCode" to strProp("Profile code (required)"),
            required = listOf("code", "profileCode"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = notBlank(arguments, "profileCode")
        // The profile check comes first, and the type code is read only while the command is built
        // below, so a blank code is noticed only after this check has returned.
        validateProfileCode(profileCode, getProfilesPort)
        val result = facade.deleteDomainType(
            DeleteDomainTypeCommand(
                code = notBlank(arguments, "code"),
                profileCode = profileCode,
            ),
        )
        // The facade result is serialised as it is, so the shape of the tool's reply follows the
        // facade's result type.
        return mapper.writeValueAsString(result)
    }
}
