/*
 * An MCP read tool that returns the details of one domain collection, meaning the list of elements
 * in it. It checks the profile code and validates a path-only request. It then builds a facade
 * query from the validated path, the profile code and fixed options, and returns the facade's
 * result as JSON.
 */
package io.oblevik.studio.mcp.tools.domain.configuration

import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.domainconfiguration.`in`.adapter.mvc.GetDomainConfigurationCollectionDetailsRequest
import io.oblevik.studio.app.domainconfiguration.`in`.port.GetDomainConfigurationCollectionDetailsQuery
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

class OblevikGetDomainCollectionDetails(
    private val facade: DomainConfigurationFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val validator: McpRequestValidator,
) : McpTool {

    /**
     * readOnly = true with no destructive flag, unlike the create, delete and export tools.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_get_domain_collection_details",
        description = "Get details of a domain collection (list of elements in the collection).",
        inputSchema = schema(
            "path" to strProp("Full collection path from the tree, e.g. '/PLANS[FULL]/COVERAGES/'"),
            "profileCode" to strProp("Profile code (required)"),
            required = listOf("path", "profileCode"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, *>): String {
        // The checked profile code is not kept. buildQuery reads it again from the arguments with
        // notBlank.
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        val request = validator.validate(buildRequest(arguments))
        // The query is built from the validated request, so the path the facade sees is the one
        // the validator accepted.
        val result = facade.getDomainConfigurationCollectionDetails(
            query = buildQuery(request, arguments),
        )
        return mapper.writeValueAsString(result)
    }

    private fun buildRequest(arguments: Map<String, *>) =
        GetDomainConfigurationCollectionDetailsRequest(path = arguments.str("path"))

    /**
     * Callers cannot change isCurrentVersion, which is fixed to false. Both include-deleted
     * options are passed as null, which leaves their handling to the facade.
     */
    private fun buildQuery(
        request: GetDomainConfigurationCollectionDetailsRequest,
        arguments: Map<String, *>,
    ) = GetDomainConfigurationCollectionDetailsQuery(
        path = request.path,
        profileCode = arguments.notBlank("profileCode"),
        isCurrentVersion = false,
        includeDeletedFlag = null,
        includeDeletedCollectionDetails = null,
    )
}
