/*
 * Exposes a read-only MCP tool that reports, as JSON, the open work sessions found through the
 * current user's login, each with its pending element changes. The listing comes from one facade
 * call, and each session then costs one more getWorkSessionElements call, so the work grows with
 * the number of sessions. Tool arguments are ignored because the schema declares no inputs.
 */
package io.oblevik.studio.mcp.tools.worksession

import io.oblevik.studio.app.security.SecurityProvider
import io.oblevik.studio.app.worksession.dto.GetWorkSessionElementsQuery
import io.oblevik.studio.app.worksession.dto.GetWorkSessionElementsResult
import io.oblevik.studio.app.worksession.dto.WorkSessionElement
import io.oblevik.studio.app.worksession.usecases.WorkSessionFacade
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.schema
import org.springframework.data.domain.PageRequest
import tools.jackson.databind.ObjectMapper

internal class OblevikListWorkSessions(
    private val facade: WorkSessionFacade,
    private val mapper: ObjectMapper,
    private val securityProvider: SecurityProvider,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_list_work_sessions",
        description = """
            List all open work sessions with their elements (pending changes).
            Returns each session's metadata and the list of elements (functions, decision tables, flows, domain)
            that have been created, updated or deleted within that session.""".trimIndent(),
        inputSchema = schema(),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val listing = facade.getWorkSessionListing(listQuery = openSessionsQuery(securityProvider.getCurrentUserLogin()))

        // An empty listing returns a message with an empty sessions array and no total field, so
        // callers see two different response shapes.
        if (listing.sessions.isEmpty()) {
            return mapper.writeValueAsString(
                mapOf(
                    "message" to "No open work sessions.",
                    "sessions" to emptyList<Any>(),
                )
            )
        }

        // Elements are fetched one session at a time, in the order the listing returned the
        // sessions.
        val sessions = listing.sessions.map { session ->
            val elementsResult: GetWorkSessionElementsResult = facade.getWorkSessionElements(
                query = buildQuery(session.id),
            )

            // Each element is reduced to code, type, operation and operationDate, and the type key
            // is filled from elementType.
            mapOf(
                "id" to session.id,
                "description" to session.description,
                "userName" to session.userName,
                "startDate" to session.startDate,
                "status" to session.status,
                "elements" to elementsResult.elements.map { el: WorkSessionElement ->
                    mapOf(
                        "code" to el.code,
                        "type" to el.elementType,
                        "operation" to el.operation,
                        "operationDate" to el.operationDate,
                    )
                },
            )
        }

        // total is the number of sessions, not the number of elements; with three sessions it is 3
        // whatever their element counts.
        return mapper.writeValueAsString(
            mapOf(
                "total" to listing.sessions.size,
                "sessions" to sessions,
            )
        )
    }

    private fun buildQuery(workSessionId: Int) = GetWorkSessionElementsQuery(
        workSessionId = workSessionId,
        filters = GetWorkSessionElementsQuery.Filters(
            name = null,
            description = null,
        ),
        // single page holding all elements of the session
        pageable = PageRequest.of(0, Int.MAX_VALUE),
    )
}
