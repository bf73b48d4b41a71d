/*
 * Exposes an MCP tool that turns a loosely typed argument map into an UpdateFunctionRequest,
 * validates it, hands the resulting command to the function facade and returns the facade's result
 * serialized by the mapper. The definition advertises the input schema. Execute first checks the
 * optional profile code, then builds the request from the map and passes it through the validator.
 * Only then does it call updateFunction with the function code and profile. The request is fully
 * built and validated before the facade is invoked.
 */
package io.oblevik.studio.mcp.tools.function

import io.oblevik.studio.app.function.`in`.adapter.mvc.StudioFunctionArgumentRequest
import io.oblevik.studio.app.function.`in`.adapter.mvc.UpdateFunctionRequest
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.common.util.StringUtils
import io.oblevik.studio.domain.function.vo.FunctionDataType
import io.oblevik.studio.domain.function.vo.FunctionType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.enumConstant
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.mapList
import io.oblevik.studio.mcp.tools.notBlank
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

/** Tool `oblevik_update_function` — updates a function, optionally within a given profile. */
class OblevikUpdateFunction(
    private val facade: FunctionFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * Only code and body are required at top level, and argument items require code and type.
     * className is not in the items' required list, so its dependence on the argument type appears
     * only in the description text.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_update_function",
        description = "Update function body, description, arguments or tags. Call oblevik_get_function first.",
        inputSchema = schema(
            "code" to strProp("Function code to update"),
            "body" to strProp("New Groovy source code"),
            "description" to strProp("Optional new description"),
            "type" to enumProp("Language: GROOVY (default), RHINO, PYTHON", FunctionType.entries.map { it.name }),
            "arguments" to objArrProp(
                "New arguments list, in order. Argument types: BOOLEAN, INTEGER, BIG_DECIMAL, DATE, LOCALDATE, LOCALDATETIME, STRING, OBJECT, SPECIFIED_CLASS, EXTERNAL_CLASS (the latter two require className).",
                "code" to strProp("Argument code"),
                "type" to enumProp("Argument data type", FunctionDataType.entries.map { it.name }),
                "className" to strProp("Fully qualified class name; required when type is SPECIFIED_CLASS or EXTERNAL_CLASS"),
                required = listOf("code", "type"),
            ),
            "tags" to strArrProp("Optional tags"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("code", "body"),
        ),
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.nullOrNotBlank("profileCode")
        // The profile code is checked against the profiles port before any request parsing
        // happens.
        validateProfileCode(profileCode, getProfilesPort)
        // The value returned by the validator, not the freshly built request, is what gets
        // converted into the command.
        val request = arguments.buildRequest().let(validator::validate)
        // The function code is not part of the request object. It is read separately and supplied,
        // together with the profile code, only when building the command.
        val result = facade.updateFunction(
            request.toCommand(code = arguments.notBlank("code"), profileCode = profileCode),
        )
        return mapper.writeValueAsString(result)
    }

    private fun Map<String, Any?>.buildRequest(): UpdateFunctionRequest {
        // A missing type falls back to GROOVY. A present value is resolved with enumConstant
        // against the FunctionType values, using "type" as the field label. For example, omitting
        // type yields GROOVY.
        val type = strOrNull("type")?.let { enumConstant(FunctionType.values(), it, "type") } ?: FunctionType.GROOVY
        // The body is passed through StringUtils.base64Encode before being placed in the request.
        // Tags are turned into a set, so duplicates collapse, and an empty list becomes null:
        // ["a","a"] gives {"a"} and [] gives null. The last argument is passed positionally as
        // null.
        return UpdateFunctionRequest(
            type = type,
            description = strOrNull("description"),
            body = StringUtils.base64Encode(str("body")),
            arguments = parseArguments(),
            tags = strList("tags").toSet().takeIf { it.isNotEmpty() },
            null,
        )
    }

    /**
     * Entries are mapped one by one in list order, so the resulting arguments keep the caller's
     * ordering.
     */
    private fun Map<String, Any?>.parseArguments(): List<StudioFunctionArgumentRequest> =
        mapList("arguments").map { it.toFunctionArgument() }

    /**
     * The argument type is parsed with FunctionDataType.of, not the enumConstant helper used for
     * the function type. className stays null when absent.
     */
    private fun Map<String, Any?>.toFunctionArgument() = StudioFunctionArgumentRequest(
        code = str("code"),
        type = FunctionDataType.of(str("type")),
        className = strOrNull("className"),
    )
}
