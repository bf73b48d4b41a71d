/*
 * Discards every open work session of the current user through a two-call MCP tool. Each call
 * queries the user's open sessions again with openSessionsQuery. An empty listing ends with a
 * plain message, and an unconfirmed call returns the confirmationRequired payload. Only a call
 * with confirmed=true turns the listing into a validated RejectMultipleWorkSessionRequest, whose
 * command goes to the facade. Every branch answers with a JSON string written by the shared
 * mapper.
 */
package io.oblevik.studio.mcp.tools.worksession

import io.oblevik.studio.app.security.SecurityProvider
import io.oblevik.studio.app.worksession.dto.GetWorkSessionListingResult
import io.oblevik.studio.app.worksession.`in`.adapter.mvc.RejectMultipleWorkSessionRequest
import io.oblevik.studio.app.worksession.`in`.adapter.mvc.WorkSessionHeaderRequest
import io.oblevik.studio.app.worksession.usecases.WorkSessionFacade
import io.oblevik.studio.mcp.protocol.McpLocaleResolver
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.schema
import tools.jackson.databind.ObjectMapper

/**
 * Rejects all open work sessions for the current user (destructive).
 *
 * **Step 1** — call without `confirmed` to get a list of pending sessions shown to the user.
 * **Step 2** — only after explicit user acceptance, call with `confirmed: true`.
 */
class OblevikRejectChanges(
    private val facade: WorkSessionFacade,
    private val mapper: ObjectMapper,
    private val securityProvider: SecurityProvider,
    private val localeResolver: McpLocaleResolver,
    private val validator: McpRequestValidator,
) : McpTool {

    /**
     * The server checks only the confirmed flag. The ask-the-user steps in the description are
     * instructions for the calling client, and destructive = true marks the tool as destructive in
     * its definition.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_reject_changes",
        description = """Reject all open work sessions (discard pending changes). THIS IS DESTRUCTIVE AND IRREVERSIBLE.
Step 1: Call without confirmed=true to list pending sessions.
Show the list to the user and ask: "Do you want to discard ALL these changes permanently?"
Step 2: ONLY call with confirmed=true if the user's most recent message
explicitly says yes/reject/confirm to THIS specific question.
NEVER reuse a previous approval. NEVER pass confirmed=true in the same turn as the listing call.""",
        inputSchema = schema(
            "confirmed" to boolProp("Set to true to confirm and execute the rejection")
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val confirmed = arguments.boolOr("confirmed", false)
        // The listing is read again on the confirming call, so sessions opened after step 1 are
        // rejected as well, and sessions closed in the meantime are left out.
        val listing = facade.getWorkSessionListing(openSessionsQuery(securityProvider.getCurrentUserLogin()))

        // This check runs before the confirmed check, so confirmed=true with nothing open returns
        // this message and never calls the reject.
        if (listing.sessions.isEmpty()) {
            return mapper.writeValueAsString(mapOf("message" to "No open work sessions to reject."))
        }

        if (!confirmed) {
            return mapper.writeValueAsString(confirmationRequired(listing, "reject"))
        }

        val request = validator.validate(this.buildRequest(listing))
        val result = facade.rejectMultipleWorkSession(request.toCommand(localeResolver.resolve()))
        return mapper.writeValueAsString(result)
    }

    /**
     * Each listed session becomes one header carrying its id and description. For example, three
     * open sessions produce a request with three headers.
     */
    private fun buildRequest(listing: GetWorkSessionListingResult) = RejectMultipleWorkSessionRequest(
        workSessions = listing.sessions.map { WorkSessionHeaderRequest(it.id, it.description) },
    )

}
