/*
 * Exposes a read-only tool that returns the attributes and values of one domain element, addressed
 * by its path in the tree, for a given profile. execute first checks the profile code. It then
 * wraps the raw path in the MVC request type and passes it through McpRequestValidator. Finally it
 * converts the validated request into a query for the facade and serializes the result as JSON.
 */
package io.oblevik.studio.mcp.tools.domain.configuration

import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.domainconfiguration.`in`.adapter.mvc.GetDomainConfigurationElementDetailsRequest
import io.oblevik.studio.app.domainconfiguration.`in`.port.GetDomainConfigurationElementDetailsQuery
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikGetDomainElementDetails(
    private val facade: DomainConfigurationFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val validator: McpRequestValidator,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_get_domain_element_details",
        description = "Get details (attributes and values) of a domain element by path.",
        inputSchema = schema(
            properties = mapOf(
                "path" to strProp("Full element path from the tree, e.g. '/PLANS[FULL]/COVERAGES[BI]/'"),
                "profileCode" to strProp("Profile code (required)"),
            ),
            required = listOf("path", "profileCode"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The returned code is discarded here, because this call only runs the profile check;
        // toQuery reads the same argument again when it builds the query.
        arguments.notBlank("profileCode").also { validateProfileCode(it, getProfilesPort) }
        val request = validator.validate(
            GetDomainConfigurationElementDetailsRequest(arguments.str("path")),
        )
        return mapper.writeValueAsString(
            facade.getDomainConfigurationElementDetails(request.toQuery(arguments)),
        )
    }

    /**
     * Sorting is fixed, with custom order off and no sort field or direction, so the details come
     * back in whatever order the facade uses by default.
     */
    private fun GetDomainConfigurationElementDetailsRequest.toQuery(arguments: Map<String, Any?>) =
        GetDomainConfigurationElementDetailsQuery(
            path = path,
            profileCode = arguments.notBlank("profileCode"),
            customOrder = false,
            sortDir = null,
            sortField = null,
        )
}
