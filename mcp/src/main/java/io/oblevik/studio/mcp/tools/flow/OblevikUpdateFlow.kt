/*
 * Exposes flow updating as an MCP tool. The definition tells the client how a flow body must look,
 * and execute turns the loose argument map into a validated update request for the flow facade.
 * The profile code is checked first, then the body, description and tags are assembled and
 * validated. Only after that is the facade called with the flow code and profile code, and its
 * result comes back as a JSON string.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.studio.app.flow.`in`.adapter.mvc.UpdateFlowRequest
import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strOrObjProp
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikUpdateFlow(
    private val facade: FlowFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * The client sees only this text and the schema, so the body rules written here have to be
     * kept in step with the FlowBody type that buildRequest parses.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_update_flow",
        description = """
            Update a flow definition. Call oblevik_get_flow first to get the current body.
            Body structure: startNodeId, arguments [{name,type}],
            variables [{name, value, type, returned}] — at least one returned=true required,
            nodes [{id, action, link, defaultNextNode, position}] — action and link are mutually exclusive.
            Variable type: string|integer|number|boolean|date|datetime|localdate|localdatetime (written in lower case,
              the value is converted to it on every assignment) or object, which keeps whatever the action returned.
            Action: {type: FUNCTION|DECISION_TABLE|FLOW|DOMAIN, value: elementCode,
              outputVariable: varName, arguments: [], label: text}
            A DOMAIN action requires the flow to belong to a profile and
              value=profileCode:path:attributeName with non-empty path and attributeName
            A DECISION_TABLE action assigns the whole result row, so a table with more than one output fits only an
              object variable — select a single output with value "code[outputCode]" (or "code[0]" by position) to
              assign it to a typed variable.
            Link: {conditionString, condition, target, label}. Position (required): {x, y}.
            Condition (list): {leftInputType, leftInputValue, operator, rightInputType, rightInputValue,
              joinConditionOperator, type} where type must be set to one of
              STRING|INTEGER|NUMBER|BOOLEAN|DATE|DATETIME|LOCALDATE|LOCALDATETIME (the flow is rejected without it) —
              every input is converted to it before comparing (a value that cannot be converted ends the flow
              with an error), so use INTEGER or NUMBER for numbers. Keep the type returned by oblevik_get_flow
              for conditions you do not change.
        """.trimIndent(),
        inputSchema = schema(
            properties = arrayOf(
                "code" to strProp("Flow code to update"),
                "description" to strProp("Optional description"),
                "tags" to strArrProp("Optional tags"),
                "body" to strOrObjProp("Flow body as JSON string (startNodeId, arguments, variables, nodes)"),
                "profileCode" to strProp("Optional profile code"),
            ),
            required = listOf("code"),
        ),
    )

    /**
     * The order matters: the profile code is checked before any parsing, and the request is
     * validated before the facade sees it, so the facade is reached only after both checks have
     * run.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.strOrNull("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val request = validator.validate(buildRequest(arguments))
        // The flow code goes straight into the command instead of into the request, so the request
        // validator does not cover it and notBlank is its only check here.
        val result = facade.updateFlow(request.toCommand(arguments.notBlank("code"), profileCode))
        return mapper.writeValueAsString(result)
    }

    /**
     * For example, a body sent as JSON text such as {"startNodeId":"n1"} is parsed with readValue.
     * The same content sent as an object arrives as a Map and is converted with convertValue. A
     * missing body, or any other type, leaves body null.
     */
    private fun buildRequest(arguments: Map<String, Any?>): UpdateFlowRequest {
        val flowBody = when (val raw = arguments["body"]) {
            is String -> mapper.readValue(raw, UpdateFlowRequest.FlowBody::class.java)
            is Map<*, *> -> mapper.convertValue(raw, UpdateFlowRequest.FlowBody::class.java)
            else -> null
        }
        return UpdateFlowRequest(
            description = arguments.strOrNull("description"),
            body = flowBody,
            tags = arguments.strList("tags").toSet().ifEmpty { null },
            null,
        )
    }
}
