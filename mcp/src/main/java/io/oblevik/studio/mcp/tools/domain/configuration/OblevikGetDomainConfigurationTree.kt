/*
 * Exposes a read-only tool that takes a profile code, checks it against the known profiles and
 * returns that profile's domain configuration tree as a JSON string. The definition advertises the
 * single required argument. execute validates that argument, builds the query and serializes
 * whatever the facade returns with the injected mapper.
 */
package io.oblevik.studio.mcp.tools.domain.configuration

import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.domainconfiguration.`in`.port.GetDomainConfigurationTreeQuery
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikGetDomainConfigurationTree(
    private val facade: DomainConfigurationFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_get_domain_configuration_tree",
        description = "Get the domain configuration tree (collections and elements hierarchy).",
        inputSchema = schema(
            properties = mapOf(
                "profileCode" to strProp("Profile code (required)"),
            ),
            required = listOf("profileCode"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The profile code goes through validateProfileCode before the facade is queried, so the
        // tree lookup only runs once that check has completed.
        val profileCode = arguments.notBlank("profileCode").also { validateProfileCode(it, getProfilesPort) }
        return mapper.writeValueAsString(
            facade.getDomainConfigurationTree(GetDomainConfigurationTreeQuery(profileCode)),
        )
    }
}
