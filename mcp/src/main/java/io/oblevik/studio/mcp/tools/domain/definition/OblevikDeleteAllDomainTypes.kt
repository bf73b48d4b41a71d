/*
 * Exposes a destructive tool that removes every domain type definition from one profile. It reads
 * profileCode from the arguments and runs validateProfileCode with the profiles port. It then
 * passes a DeleteAllDomainTypesCommand to the facade and returns the facade's result, serialised
 * by the mapper as a JSON string.
 */
package io.oblevik.studio.mcp.tools.domain.definition

import io.oblevik.studio.app.hdomain.dto.DeleteAllDomainTypesCommand
import io.oblevik.studio.app.hdomain.usecases.DomainFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

class OblevikDeleteAllDomainTypes(
    private val facade: DomainFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_delete_all_domain_types",
        description = "Delete all domain type definitions from a profile. WARNING: This is destructive and irreversible.",
        inputSchema = schema("profileCode" to strProp("Profile code (required)"), required = listOf("profileCode")),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = notBlank(arguments, "profileCode")
        // This check runs before the facade call, so the deletion starts only after it returns for
        // the given code.
        validateProfileCode(profileCode, getProfilesPort)
        val result = facade.deleteAllDomainTypes(DeleteAllDomainTypesCommand(profileCode = profileCode))
        return mapper.writeValueAsString(result)
    }
}
