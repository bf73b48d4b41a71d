/*
 * Exposes flow creation as an MCP tool. A call's argument map becomes a CreateFlowRequest, which
 * is validated and passed to FlowFacade.createFlow, and the created flow is returned as JSON. The
 * profile code is checked before the body is parsed. It never enters the request and is joined in
 * only at toCommand. The definition's text and schema tell clients the body layout that
 * buildRequest and the validator then enforce.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.studio.app.flow.`in`.adapter.mvc.CreateFlowRequest
import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strOrObjProp
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

/**
 * Holds only references supplied by the constructor, so each execute call depends only on its own
 * arguments.
 */
class OblevikCreateFlow(
    private val facade: FlowFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    /**
     * trimMargin drops everything up to and including each leading '|', so the client sees the
     * text flush left. The schema requires only "code", so body, tags, description and profileCode
     * may all be missing.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_create_flow",
        description = """
            |Create a new flow. The body must include:
            |- startNodeId: id of the first node
            |- arguments: [] (flow input args, each {name, type})
            |- variables: list of {name, value, type, returned} — at least one variable must have returned=true
            |- nodes: list of {id, action, link, defaultNextNode, position} where action and link are mutually exclusive
            |Variable type: string|integer|number|boolean|date|datetime|localdate|localdatetime (written in lower case,
            |  the value is converted to it on every assignment) or object, which keeps whatever the action returned
            |Action: {type: FUNCTION|DECISION_TABLE|FLOW|DOMAIN, value: elementCode,
            |  outputVariable: varName, arguments: [], label: text}
            |A DOMAIN action requires the flow to belong to a profile and
            |  value=profileCode:path:attributeName with non-empty path and attributeName
            |A DECISION_TABLE action assigns the whole result row, so a table with more than one output fits only an
            |  object variable — select a single output with value "code[outputCode]" (or "code[0]" by position) to
            |  assign it to a typed variable. A FLOW action always returns a flow result, so use an object variable
            |Link (conditional branch): {conditionString, condition, target, label}
            |Condition (list): {leftInputType, leftInputValue, operator, rightInputType, rightInputValue,
            |  joinConditionOperator, type} where type must be set to one of
            |  STRING|INTEGER|NUMBER|BOOLEAN|DATE|DATETIME|LOCALDATE|LOCALDATETIME (the flow is rejected without it) —
            |  every input is converted to it before comparing (a value that cannot be converted ends the flow
            |  with an error), so use INTEGER or NUMBER for numbers
            |Position (required): {x: number, y: number}
            |Minimal example — flow calling a function:
            |{"startNodeId":"n1","arguments":[],"variables":[{"name":"res","value":null,"type":"string","returned":true}],
            |"nodes":[{"id":"n1","action":{"type":"FUNCTION","value":"my.func","outputVariable":"res",
            |"arguments":[],"label":"call"},"link":null,"defaultNextNode":null,"position":{"x":100,"y":100}}]}
        """.trimMargin(),
        inputSchema = schema(
            "code" to strProp("Unique flow code, e.g. 'demo.motor.calculate'"),
            "description" to strProp("Optional description"),
            "body" to strOrObjProp("Flow body as JSON string (startNodeId, arguments, variables, nodes)"),
            "tags" to strArrProp("Optional tags"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("code"),
        ),
    )

    /**
     * The order matters: an unknown profile is rejected before any body JSON is parsed or
     * validated.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.nullOrNotBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        // The validator returns the request that is used afterwards. Malformed JSON in a string
        // body fails earlier, inside readValue, before validation runs.
        val request = validator.validate(buildRequest(arguments))
        return mapper.writeValueAsString(facade.createFlow(request.toCommand(profileCode)))
    }

    private fun buildRequest(arguments: Map<String, Any?>): CreateFlowRequest {
        // A string body is parsed as JSON text, and a map is converted field by field. Any other
        // value, including a missing key, null or a list, leaves the body null for the validator
        // to judge. For example, "{\"startNodeId\":\"n1\"}" and {startNodeId: "n1"} yield the same
        // FlowBody.
        val body = when (val raw = arguments["body"]) {
            is String -> mapper.readValue(raw, CreateFlowRequest.FlowBody::class.java)
            is Map<*, *> -> mapper.convertValue(raw, CreateFlowRequest.FlowBody::class.java)
            else -> null
        }
        // Tags go through toSet, so duplicates collapse, and an empty result becomes null.
        // ["a","a"] gives {"a"}, and [] gives null.
        return CreateFlowRequest(
            code = arguments.str("code"),
            description = arguments.strOrNull("description"),
            body = body,
            tags = arguments.strList("tags").toSet().takeIf { it.isNotEmpty() },
        )
    }
}
