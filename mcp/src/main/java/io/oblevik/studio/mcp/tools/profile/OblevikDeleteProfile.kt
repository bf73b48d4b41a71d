/*
 * Exposes a destructive MCP tool that deletes a profile in two calls. Every call requires a
 * non-blank code and checks it through GetProfilesPort. The facade receives a DeleteProfileCommand
 * only when confirm is true; otherwise a confirmationRequired payload is returned and nothing is
 * deleted. Both outcomes are serialised to JSON with the shared ObjectMapper, so the caller always
 * gets a JSON string back.
 */
package io.oblevik.studio.mcp.tools.profile

import io.oblevik.studio.app.profile.ProfileFacade
import io.oblevik.studio.app.profile.dto.DeleteProfileCommand
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import tools.jackson.databind.ObjectMapper

class OblevikDeleteProfile(private val facade: ProfileFacade, private val mapper: ObjectMapper, private val getProfilesPort: GetProfilesPort) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_delete_profile",
        description = """
        Delete a profile together with EVERYTHING assigned to it: decision tables, functions, flows,
        domain types and elements, context types, regions and profile access rights.
        THIS IS DESTRUCTIVE AND IRREVERSIBLE: the deletion is published immediately, it cannot be
        rejected like a work session. Elements outside the profile that use its elements are not checked.
        Fails while the current user has an open work session - publish or reject it first.
        Use oblevik_list_profiles to find the exact, case-sensitive profile code.
        Step 1: Call without confirm=true - nothing is deleted, the profile code is checked.
        Ask the user: "Do you want to permanently delete profile <code> with all its elements?"
        Step 2: ONLY call with confirm=true if the user's most recent message
        explicitly says yes/delete/confirm to THIS specific question.
        NEVER reuse a previous approval. NEVER pass confirm=true in the same turn as the first call.
        """.trimIndent(),
        inputSchema = schema(properties = arrayOf(
            "code" to strProp("Code of the profile to delete, case-sensitive (e.g. 'DEMO')"),
            "confirm" to boolProp("Set to true to confirm and execute the deletion"),
        ), required = listOf("code")),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val code = arguments.notBlank("code")
        // The code check comes before the confirm gate, so the first unconfirmed call already
        // rejects an unknown code, as step 1 of the description promises.
        validateProfileCode(code, getProfilesPort)
        // A missing confirm defaults to false, so omitting it or passing false only produces the
        // preview map; only a true value reaches the facade.
        if (!arguments.boolOr("confirm", false)) return mapper.writeValueAsString(confirmationRequired(code))
        val result = facade.deleteProfile(DeleteProfileCommand(code = code))
        return mapper.writeValueAsString(result)
    }

    /**
     * Returned in place of a deletion result. The message restates what will be removed and how to
     * proceed, so the caller can put the question to the user before confirming.
     */
    private fun confirmationRequired(code: String) = mapOf(
        "confirmationRequired" to true,
        "message" to "Profile $code and all its decision tables, functions, flows, domain and context will be deleted and the deletion published immediately. Call again with confirm=true to delete.",
    )
}
