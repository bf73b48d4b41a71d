/*
 * Exposes profile creation as an MCP tool whose definition advertises a JSON schema that requires
 * code and allows an optional description and a nested defaultTag object. On execute, the raw
 * argument map becomes a CreateProfileRequest through two private extension functions. That
 * request then goes through the validator, is turned into a command for the facade, and the
 * facade's result is serialized to a JSON string by the mapper. The tool keeps no state beyond its
 * three injected collaborators.
 */
package io.oblevik.studio.mcp.tools.profile

import io.oblevik.studio.app.profile.ProfileFacade
import io.oblevik.studio.app.profile.`in`.adapter.mvc.CreateProfileRequest
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.mapOrNull
import io.oblevik.studio.mcp.tools.objProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp

import tools.jackson.databind.ObjectMapper

/**
 * MCP tool that creates a profile immediately, outside any work session, with an optional default
 * tag configuration.
 */
class OblevikCreateProfile(private val facade: ProfileFacade, private val mapper: ObjectMapper, private val validator: McpRequestValidator) : McpTool {

    /**
     * The uppercase, character-set and length limits appear only as description text, and nothing
     * in this class checks them against the arguments.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_create_profile",
        description = """
        Create a new profile. The code must be UPPERCASE — letters A-Z, digits, '_' and '-' only
        (e.g. 'DEMO', 'LIFE-2026'); lowercase input is rejected.
        The profile also gets a root domain type and a root context type, so elements can be created
        in it right away. Profiles are not part of a work session: the new profile exists immediately
        and oblevik_publish_changes is not needed.
        defaultTag is optional — it configures the tag Studio adds to, and filters by, newly created
        decision tables, functions and flows.
        """.trimIndent(),
        inputSchema = schema(properties = arrayOf(
            "code" to strProp("Profile code, UPPERCASE: A-Z, 0-9, '_' and '-' only, max 255 characters (e.g. 'DEMO')"),
            "description" to strProp("Optional description, max 512 characters"),
            "defaultTag" to objProp(
                description = "Optional default tag configuration; 'value' is required whenever defaultTag is given, the flags default to false",
                properties = arrayOf(
                    "value" to strProp("Tag value, max 255 characters"),
                    "addAutomaticallyToNewDecisionTables" to boolProp("Add the tag to every new decision table"),
                    "addAutomaticallyToNewFunctions" to boolProp("Add the tag to every new function"),
                    "addAutomaticallyToNewFlows" to boolProp("Add the tag to every new flow"),
                    "useToFilterDecisionTables" to boolProp("Filter decision tables by the tag"),
                    "useToFilterFunctions" to boolProp("Filter functions by the tag"),
                    "useToFilterFlows" to boolProp("Filter flows by the tag"),
                ),
            ),
        ), required = listOf("code")),
    )

    /**
     * Unlike the other profile tools, this one does not check the code against existing profiles;
     * the new code is expected not to exist yet.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        // The request is built and passed through validate before toCommand is called, so the
        // facade only receives a request that has gone through validation.
        val request = validator.validate(arguments.buildRequest())
        val result = facade.create(request.toCommand())
        // The serialized facade result is the tool's entire response.
        return mapper.writeValueAsString(result)
    }

    /**
     * A missing code becomes an empty string through orEmpty, so the request always carries a
     * non-null code. The description stays null when it is absent, and a defaultTag is built only
     * when that argument comes back as a map.
     */
    private fun Map<String, Any?>.buildRequest(): CreateProfileRequest {
        return CreateProfileRequest(
            code = strOrNull("code").orEmpty(),
            description = strOrNull("description"),
            defaultTag = mapOrNull("defaultTag")?.toDefaultTag(),
        )
    }

    /**
     * Each flag that is absent falls back to false. For example,
     * {"value":"X","useToFilterFlows":true} yields a tag that filters flows only and is added to
     * nothing automatically. A missing value becomes an empty string.
     */
    private fun Map<String, Any?>.toDefaultTag() = CreateProfileRequest.DefaultTag(
        value = strOrNull("value").orEmpty(),
        addAutomaticallyToNewDecisionTables = boolOr("addAutomaticallyToNewDecisionTables", false),
        addAutomaticallyToNewFunctions = boolOr("addAutomaticallyToNewFunctions", false),
        addAutomaticallyToNewFlows = boolOr("addAutomaticallyToNewFlows", false),
        useToFilterDecisionTables = boolOr("useToFilterDecisionTables", false),
        useToFilterFunctions = boolOr("useToFilterFunctions", false),
        useToFilterFlows = boolOr("useToFilterFlows", false),
    )
}
