/*
 * An MCP tool that deletes one domain configuration element by its path. It checks the profile
 * code and validates a path-only request. It then hands the facade a command built from the
 * request and the profile code, and returns the result as JSON.
 */
package io.oblevik.studio.mcp.tools.domain.configuration

import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.domainconfiguration.`in`.adapter.mvc.DeleteDomainConfigurationElementRequest
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

class OblevikDeleteDomainElement(
    private val facade: DomainConfigurationFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val validator: McpRequestValidator,
) : McpTool {

    /**
     * destructive = true sets this apart from the create tool, which only sets readOnly = false.
     * The example path ends with a slash, while create's collectionPath is described without one.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_delete_domain_element",
        description = "Delete a domain element by its full path.",
        inputSchema = schema(
            "path" to strProp("Full element path from the tree, e.g. '/PLANS[FULL]/COVERAGES[BI]/'"),
            "profileCode" to strProp("Profile code (required)"),
            required = listOf("path", "profileCode"),
        ),
        readOnly = false,
        destructive = true,
    )

    /**
     * Same order as create: profile check, request validation, facade call, then serialization.
     */
    override fun execute(arguments: Map<String, *>): String {
        val profileCode = arguments.notBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val request = validator.validate(buildRequest(arguments))
        val result = facade.deleteDomainConfigurationElement(request.toCommand(profileCode))
        return mapper.writeValueAsString(result)
    }

    /**
     * Path is the only field the delete request carries.
     */
    private fun buildRequest(arguments: Map<String, *>) = DeleteDomainConfigurationElementRequest(
        path = arguments.str("path"),
    )
}
