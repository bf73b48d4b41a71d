/*
 * Imports several functions from a ZIP that already sits in the server workspace and returns the
 * facade's import report as JSON. execute checks the optional profile code, then buildCommand
 * resolves filePath through the workspace and reads the whole file into memory. The bytes are
 * wrapped in a ByteArrayMultipartFile named after the file and passed with the profile code to the
 * facade.
 */
package io.oblevik.studio.mcp.tools.function

import io.oblevik.studio.app.function.dto.ImportMultipleFunctionsZipCommand
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.ByteArrayMultipartFile
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper
import java.nio.file.Files
import java.nio.file.Paths

/** Reads a multi-function zip from the server workspace and imports it. */
class OblevikImportFunctions(
    private val facade: FunctionFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * The description tells callers that a successful report carries status INFO, not SUCCESS;
     * only filePath is required.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_import_functions",
        description =
            "Import functions from a ZIP file in the server workspace (exported with oblevik_export_functions).\n" +
            "Note: report status is INFO on success (not SUCCESS).",
        inputSchema = schema(
            "filePath" to strProp("Absolute path within one of the server's allowed import directories"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("filePath"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        validateProfileCode(arguments.nullOrNotBlank("profileCode"), getProfilesPort)
        val result = facade.importMultipleFunctionsZip(buildCommand(arguments))
        return mapper.writeValueAsString(result)
    }

    private fun buildCommand(arguments: Map<String, Any?>): ImportMultipleFunctionsZipCommand {
        // Paths.get throws InvalidPathException for a malformed string, and the path goes through
        // resolveForRead before any bytes are read.
        val path = workspace.resolveForRead(Paths.get(arguments.str("filePath")))
        // Files.readAllBytes loads the entire archive at once, and the multipart name is the last
        // path segment, e.g. funcs.zip for /imports/funcs.zip.
        return ImportMultipleFunctionsZipCommand(
            file = ByteArrayMultipartFile(Files.readAllBytes(path), path.fileName.toString()),
            profileCode = arguments.nullOrNotBlank("profileCode"),
        )
    }
}
