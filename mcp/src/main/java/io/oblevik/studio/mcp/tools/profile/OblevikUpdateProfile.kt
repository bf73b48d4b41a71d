/*
 * Exposes profile updates as an MCP tool. execute reads the code from the raw argument map, checks
 * it through validateProfileCode with the profiles port, builds an UpdateProfileRequest and passes
 * it through the validator. It then hands the resulting command to the facade and returns the
 * facade result as JSON. The update replaces the whole configuration, so a field missing from the
 * arguments reaches the facade as null or a default instead of keeping the stored value.
 */
package io.oblevik.studio.mcp.tools.profile

import io.oblevik.studio.app.profile.ProfileFacade
import io.oblevik.studio.app.profile.`in`.adapter.mvc.UpdateProfileRequest
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.mapOrNull
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.objProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikUpdateProfile(
    private val facade: ProfileFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * The description warns clients about replacement because buildRequest turns an absent
     * description or defaultTag into null, so a call that sends only the code clears both.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_update_profile",
        description = """
            Update the description and the default tag configuration of an existing profile.
            This replaces the whole configuration: an omitted description clears the description and an
            omitted defaultTag clears the default tag. Call oblevik_list_profiles first and resend every
            setting that should be kept.
            The profile code itself cannot be changed here — use oblevik_list_profiles to find the exact,
            case-sensitive code of the profile to update.
        """.trimIndent(),
        inputSchema = schema(
            properties = arrayOf(
                "code" to strProp("Code of the profile to update, case-sensitive (e.g. 'DEMO')"),
                "description" to strProp("Optional description, max 512 characters; omit to clear it"),
                "defaultTag" to objProp(
                    "Optional default tag configuration; 'value' is required whenever defaultTag is given, the flags default to false. Omit to clear the default tag",
                    "value" to strProp("Tag value, max 255 characters"),
                    "addAutomaticallyToNewDecisionTables" to boolProp("Add the tag to every new decision table"),
                    "addAutomaticallyToNewFunctions" to boolProp("Add the tag to every new function"),
                    "addAutomaticallyToNewFlows" to boolProp("Add the tag to every new flow"),
                    "useToFilterDecisionTables" to boolProp("Filter decision tables by the tag"),
                    "useToFilterFunctions" to boolProp("Filter functions by the tag"),
                    "useToFilterFlows" to boolProp("Filter flows by the tag"),
                ),
            ),
            required = listOf("code"),
        ),
    )

    override fun execute(arguments: Map<String, *>): String {
        val code = arguments.notBlank("code")
        // The code is checked before the request is built or validated, so a rejected code never
        // reaches the validator or the facade.
        validateProfileCode(code, getProfilesPort)
        val request = validator.validate(buildRequest(code, arguments))

        // The code sits inside the request and is also passed to toCommand; both come from the
        // single notBlank read above.
        val result = facade.update(request.toCommand(code))

        return mapper.writeValueAsString(result)
    }

    private fun buildRequest(code: String, args: Map<String, *>): UpdateProfileRequest =
        UpdateProfileRequest(
            code = code,
            description = args.strOrNull("description"),
            defaultTag = args.mapOrNull("defaultTag")?.toDefaultTag(),
        )

    /**
     * Fills gaps in a supplied defaultTag object: a missing value becomes an empty string rather
     * than null, and each missing flag becomes false. For example, {"value": "X",
     * "useToFilterFlows": true} gives value X, useToFilterFlows true and the other five flags
     * false.
     */
    private fun Map<String, *>.toDefaultTag(): UpdateProfileRequest.DefaultTag =
        UpdateProfileRequest.DefaultTag(
            value = strOrNull("value") ?: "",
            addAutomaticallyToNewDecisionTables = boolOr("addAutomaticallyToNewDecisionTables", false),
            addAutomaticallyToNewFunctions = boolOr("addAutomaticallyToNewFunctions", false),
            addAutomaticallyToNewFlows = boolOr("addAutomaticallyToNewFlows", false),
            useToFilterDecisionTables = boolOr("useToFilterDecisionTables", false),
            useToFilterFunctions = boolOr("useToFilterFunctions", false),
            useToFilterFlows = boolOr("useToFilterFlows", false),
        )
}
