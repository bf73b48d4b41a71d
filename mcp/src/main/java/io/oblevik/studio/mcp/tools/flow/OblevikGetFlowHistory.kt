/*
 * Exposes a flow's change history as a read-only MCP tool. execute checks the optional profile
 * code against GetProfilesPort, then builds a GetFlowHistoryQuery from the arguments. It asks
 * FlowFacade for the history and returns it as a JSON string written by the injected ObjectMapper.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.flow.dto.GetFlowHistoryQuery
import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikGetFlowHistory(
    private val facade: FlowFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_get_flow_history",
        description = "Get the change history of a flow. " +
            "Returns a list of history events with author, date, operation and region.",
        inputSchema = schema(
            "code" to strProp("Flow code, e.g. 'demo.motor.calculate'"),
            "profileCode" to strProp("Optional profile code — required when the flow belongs to a profile"),
            required = listOf("code"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // This check runs before buildQuery and the facade call, so if validateProfileCode throws,
        // the facade is never called.
        validateProfileCode(arguments.strOrNull("profileCode"), getProfilesPort)
        val result = facade.getFlowHistory(buildQuery(arguments))
        return mapper.writeValueAsString(result)
    }

    private fun buildQuery(arguments: Map<String, Any?>): GetFlowHistoryQuery {
        // The caller's code goes through FlowPrefix.withPrefix before the query is made.
        // OblevikListFlows does the reverse with withoutPrefix when it lists codes.
        val code = FlowPrefix.withPrefix(arguments.notBlank("code"))
        // Read with strOrNull, the same accessor the profile check in execute uses, so the check
        // and the query see the same value.
        val profileCode = arguments.strOrNull("profileCode")
        return GetFlowHistoryQuery(
            code = code,
            profileCode = profileCode,
        )
    }
}
