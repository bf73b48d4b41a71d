/*
 * An MCP tool that creates one domain configuration element. It first reads the profile code and
 * checks it against the profile port. Next it builds a request from the raw argument map and runs
 * it through the request validator. The request is then turned into a facade command that carries
 * the profile code. The facade's result is returned as a JSON string.
 */
package io.oblevik.studio.mcp.tools.domain.configuration

import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.domainconfiguration.`in`.adapter.mvc.CreateDomainConfigurationElementHeaderRequest
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

class OblevikCreateDomainElement(
    private val facade: DomainConfigurationFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val validator: McpRequestValidator,
) : McpTool {

    /**
     * The schema requires four fields. Description is optional and is read with strOrNull, so it
     * may reach the request as null. readOnly = false marks this tool as one that changes data.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_create_domain_element",
        description = """
            Create a new domain element in a collection.
            First call oblevik_get_domain_configuration_tree to find the collection path.
        """.trimIndent(),
        inputSchema = schema(
            "collectionPath" to strProp("Collection path without trailing slash, e.g. '/PLANS[FULL]/DISCOUNTS'"),
            "code" to strProp("New element code"),
            "name" to strProp("New element display name"),
            "description" to strProp("Optional description"),
            "profileCode" to strProp("Profile code (required)"),
            required = listOf("collectionPath", "code", "name", "profileCode"),
        ),
        readOnly = false,
    )

    /**
     * The profile is checked before the request is built, so a bad profile code stops the call
     * before validation or any facade work.
     */
    override fun execute(arguments: Map<String, *>): String {
        val profileCode = arguments.notBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        // The validator returns the request it checked. The profile code is passed to toCommand
        // separately because the request does not carry it.
        val request = validator.validate(buildRequest(arguments))
        val result = facade.createDomainConfigurationElementHeader(request.toCommand(profileCode))
        // Whatever the facade returns is serialized as-is with the shared mapper.
        return mapper.writeValueAsString(result)
    }

    /**
     * The schema's profileCode is left out here; only the four element fields go into the request.
     */
    private fun buildRequest(arguments: Map<String, *>) = CreateDomainConfigurationElementHeaderRequest(
        collectionPath = arguments.str("collectionPath"),
        code = arguments.str("code"),
        name = arguments.str("name"),
        description = arguments.strOrNull("description"),
    )
}
