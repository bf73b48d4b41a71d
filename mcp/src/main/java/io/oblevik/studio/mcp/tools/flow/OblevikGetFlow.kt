/*
 * Read-only tool that loads one flow definition and returns it as JSON. The requested code gets
 * the flow prefix added before the query. Every "{FLOW}" marker is stripped from the output, so
 * the client sees codes in the same form it sends them.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.flow.dto.GetFlowQuery
import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikGetFlow(
    private val facade: FlowFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_get_flow",
        description = "Get flow definition including nodes, actions and conditions.",
        inputSchema = schema(
            "code" to strProp("Flow code, e.g. 'demo.motor.calculate'"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("code"),
        ),
        readOnly = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // Fail fast on an unknown profile before querying the flow.
        validateProfileCode(arguments.nullOrNotBlank("profileCode"), getProfilesPort)

        // The replace runs over the whole serialized string, so "{FLOW}" is removed from every
        // field, including labels or descriptions that happen to contain it.
        return mapper.writeValueAsString(facade.getFlow(buildQuery(arguments)))
            .replace("{FLOW}", "")
    }

    /**
     * profileCode is read from the arguments again here rather than passed in from execute, and
     * the last three arguments are always false, null, null.
     */
    private fun buildQuery(arguments: Map<String, Any?>) = GetFlowQuery(
        FlowPrefix.withPrefix(arguments.str("code")),
        arguments.nullOrNotBlank("profileCode"),
        false,
        null,
        null,
    )

}
