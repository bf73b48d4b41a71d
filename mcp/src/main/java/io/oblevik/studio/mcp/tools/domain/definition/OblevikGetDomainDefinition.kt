/*
 * Exposes a read-only tool that returns a profile's domain type schema, meaning its types and
 * their attribute definitions, as JSON. The profile code is checked through the profiles port.
 * buildQuery then wraps the code in a GetDomainDefinitionQuery for the facade.
 */
package io.oblevik.studio.mcp.tools.domain.definition

import io.oblevik.studio.app.hdomain.dto.GetDomainDefinitionQuery
import io.oblevik.studio.app.hdomain.usecases.DomainFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

class OblevikGetDomainDefinition(
    private val facade: DomainFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_get_domain_definition",
        description = "Get the domain type schema (types and their attribute definitions).",
        inputSchema = schema("profileCode" to strProp("Profile code (required)"), required = listOf("profileCode")),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // Only the check uses this read of profileCode, and its value is not kept, so the query
        // reads the argument again.
        validateProfileCode(notBlank(arguments, "profileCode"), getProfilesPort)
        val result = facade.getDomainDefinition(buildQuery(arguments))
        return mapper.writeValueAsString(result)
    }

    /**
     * This reads profileCode from the same arguments map with notBlank, as execute does, so the
     * query carries the same code that was validated.
     */
    private fun buildQuery(arguments: Map<String, Any?>): GetDomainDefinitionQuery =
        GetDomainDefinitionQuery(profileCode = notBlank(arguments, "profileCode"))
}
