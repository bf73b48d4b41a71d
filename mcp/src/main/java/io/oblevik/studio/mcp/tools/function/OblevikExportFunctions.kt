/*
 * Exports functions to a ZIP and writes it into the server workspace, returning the path, name and
 * size as JSON. execute checks the optional profile code, validates an ExportManyFunctionRequest
 * and asks the facade for the archive bytes and file name. It then resolves a write location from
 * the optional outputDir and that file name. The file is written before the response is built, so
 * an I/O failure in Files.write propagates and no JSON is returned.
 */
package io.oblevik.studio.mcp.tools.function

import io.oblevik.studio.app.function.`in`.adapter.mvc.ExportManyFunctionRequest
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper
import java.nio.file.Files

/** Exports codes as a zip and saves it to the server workspace. */
class OblevikExportFunctions(
    private val facade: FunctionFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * destructive = true fits the write below, because Files.write with no options truncates an
     * existing file at the same path.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_export_functions",
        description =
            "Export functions (Groovy/Python scripts) to a ZIP file.\n" +
            "Saves the zip into the server export workspace and returns the file path.",
        inputSchema = schema(
            "outputDir" to strProp("Absolute directory within the server's allowed export directory (optional, defaults to the configured export dir)"),
            "codes" to strArrProp("List of function codes to export"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("codes"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.nullOrNotBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val request = validator.validate(buildRequest(arguments))
        val result = facade.exportManyFunction(request.toCommand(profileCode))
        // The file name comes from the facade result, not from the caller; outputDir may be null
        // and is passed to the workspace as is.
        val path = workspace.resolveForWrite(arguments.strOrNull("outputDir"), result.fileName)
        Files.write(path, result.content)
        // sizeBytes is the length of the written byte array, e.g. 2048 for a 2 KiB archive, and
        // filePath is the resolved absolute location.
        return mapper.writeValueAsString(mapOf(
            "filePath" to path.toString(),
            "fileName" to result.fileName,
            "sizeBytes" to result.content.size,
        ))
    }

    /**
     * The schema argument codes maps onto functionCodes, while profileCode is added later in
     * toCommand.
     */
    private fun buildRequest(arguments: Map<String, Any?>) = ExportManyFunctionRequest(
        functionCodes = arguments.strList("codes"),
    )
}
