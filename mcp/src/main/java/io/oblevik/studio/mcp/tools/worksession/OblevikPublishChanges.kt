/*
 * Exposes a destructive MCP tool that publishes every open work session in the current user's
 * listing, in two calls. A call without confirmed only returns the confirmationRequired payload
 * for the listing. A call with confirmed=true fetches the listing again and publishes all sessions
 * in it. Because the listing is rebuilt on each call, the published set is whatever is open at the
 * confirming call.
 */
package io.oblevik.studio.mcp.tools.worksession

import io.oblevik.studio.app.security.SecurityProvider
import io.oblevik.studio.app.worksession.dto.GetWorkSessionListingResult
import io.oblevik.studio.app.worksession.`in`.adapter.mvc.PublishMultipleWorkSessionRequest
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

internal class OblevikPublishChanges(
    private val facade: WorkSessionFacade,
    private val mapper: ObjectMapper,
    private val securityProvider: SecurityProvider,
    private val localeResolver: McpLocaleResolver,
    private val validator: McpRequestValidator,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_publish_changes",
        description = """
            Publish all open work sessions (pending changes).
            Step 1: Call without confirmed=true to list pending sessions.
            Show the list to the user and ask: "Do you want to publish these sessions?"
            Step 2: ONLY call with confirmed=true if the user's most recent message
            explicitly says yes/publish/confirm to THIS specific question.
            NEVER reuse a previous approval. NEVER pass confirmed=true in the same turn as the listing call.""".trimIndent(),
        inputSchema = schema(
            "confirmed" to boolProp("Set to true to confirm and execute the publish"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // A missing argument defaults to false, so the call stops at the listing.
        val confirmed = arguments.boolOr("confirmed", false)

        val listing = facade.getWorkSessionListing(listQuery = openSessionsQuery(securityProvider.getCurrentUserLogin()))

        // The empty check runs before the confirmation check, so confirmed=true with no open
        // sessions also just returns the message and publishes nothing.
        if (listing.sessions.isEmpty()) {
            return mapper.writeValueAsString(
                mapOf("message" to "No open work sessions to publish.")
            )
        }

        if (!confirmed) {
            return mapper.writeValueAsString(confirmationRequired(listing, "publish"))
        }

        // The request is validated before publishing, and the command takes the locale resolved
        // for this call.
        val request = validator.validate(buildRequest(listing))
        return mapper.writeValueAsString(
            facade.publishMultipleWorkSession(request.toCommand(localeResolver.resolve())),
        )
    }

    /**
     * Each listed session becomes a header carrying only its id and description.
     */
    private fun buildRequest(listing: GetWorkSessionListingResult) = PublishMultipleWorkSessionRequest(
        forPublishWorkSessionData = listing.sessions.map { WorkSessionHeaderRequest(it.id, it.description) },
    )
}
