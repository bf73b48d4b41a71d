/*
 * Exposes function creation as an MCP tool. The definition describes the code, source, language,
 * ordered argument list and tags. execute maps the argument map onto a create request, validates
 * it and passes it to the function facade together with an optional profile code. The source is
 * Base64-encoded while the request is built, and each argument entry becomes its own argument
 * request in the order given. The facade's result is returned serialized as JSON.
 */
package io.oblevik.studio.mcp.tools.function

import io.oblevik.studio.app.function.`in`.adapter.mvc.CreateFunctionRequest
import io.oblevik.studio.app.function.`in`.adapter.mvc.StudioFunctionArgumentRequest
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.common.util.StringUtils
import io.oblevik.studio.domain.function.vo.FunctionDataType
import io.oblevik.studio.domain.function.vo.FunctionType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.enumOr
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.mapList
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.objArrProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikCreateFunction(
    private val facade: FunctionFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * The type enum lists every FunctionType entry, and each argument item requires code and type.
     * className stays optional in the schema; its need for SPECIFIED_CLASS and EXTERNAL_CLASS is
     * stated only in the text.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_create_function",
        description = """
            Create a new Groovy function.
            The 'ctx' argument (context) is always available automatically — do not declare it.
            Argument types: BOOLEAN, INTEGER, BIG_DECIMAL, DATE, LOCALDATE, LOCALDATETIME,
            STRING, OBJECT, SPECIFIED_CLASS, EXTERNAL_CLASS (the latter two require className).
            Note: tags must already exist in the system — using a non-existent tag will fail with TagNotFoundException.
        """.trimIndent(),
        inputSchema = schema(
            properties = arrayOf(
                "code" to strProp("Unique function code, e.g. 'demo.motor.calculate.premium'"),
                "body" to strProp("Groovy source code"),
                "description" to strProp("Optional description"),
                "type" to enumProp("Language: GROOVY (default), RHINO (JavaScript), PYTHON", FunctionType.entries.map { it.name }),
                "arguments" to objArrProp("Function arguments, in order.",
                    *arrayOf(
                        "code" to strProp("Argument code"),
                        "type" to enumProp("Argument data type", FunctionDataType.entries.map { it.name }),
                        "className" to strProp("Fully qualified class name; required when type is SPECIFIED_CLASS or EXTERNAL_CLASS"),
                    ),
                    required = listOf("code", "type")
                ),
                "tags" to strArrProp("Optional tags"),
                "profileCode" to strProp("Optional profile code"),
            ),
            required = listOf("code", "body"),
        ),
    )

    /**
     * Here the profile code is read with nullOrNotBlank and checked against the profile port
     * before the request is built. The facade is called only after the validator has run on the
     * request.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.nullOrNotBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val request = validator.validate(buildRequest(arguments))
        return mapper.writeValueAsString(facade.createFunction(request.toCommand(profileCode)))
    }

    /**
     * A missing type falls back to GROOVY through enumOr. The body is Base64-encoded from the raw
     * source, so the request holds only the encoded text. Empty tags become null, as in the flow
     * update tool.
     */
    private fun buildRequest(arguments: Map<String, Any?>) = CreateFunctionRequest(
        code = arguments.str("code"),
        type = arguments.enumOr("type", FunctionType.GROOVY),
        description = arguments.strOrNull("description"),
        body = StringUtils.base64Encode(arguments.str("body")),
        arguments = parseArguments(arguments),
        tags = arguments.strList("tags").toSet().ifEmpty { null },
    )

    /**
     * Mapping item by item keeps the order the client sent, which the definition describes as the
     * argument order.
     */
    private fun parseArguments(arguments: Map<String, Any?>): List<StudioFunctionArgumentRequest> =
        arguments.mapList("arguments").map(::toFunctionArgument)

    /**
     * code and type are read with str, and the type text goes through FunctionDataType.of.
     * className stays null when absent. For example, an entry with code amount and type
     * BIG_DECIMAL yields a request with no className.
     */
    private fun toFunctionArgument(arg: Map<String, Any?>) =
        StudioFunctionArgumentRequest(
            code = arg.str("code"),
            type = FunctionDataType.of(arg.str("type")),
            className = arg.strOrNull("className"),
        )
}
