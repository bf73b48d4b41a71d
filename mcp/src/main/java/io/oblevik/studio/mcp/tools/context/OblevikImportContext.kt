/*
 * Handles the oblevik_import_context tool call. The profile code is validated first. buildCommand
 * then turns filePath into a Path, resolves it through the workspace for reading and opens an
 * input stream on it. That stream goes to the facade together with the profile code, and the
 * facade's import result is returned as JSON.
 */
package io.oblevik.studio.mcp.tools.context

import io.oblevik.studio.app.context.dto.ImportContextCommand
import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import java.nio.file.Files
import java.nio.file.Paths
import tools.jackson.databind.ObjectMapper

/**
 * Imports context types from a file already inside the server workspace, such as one written by
 * oblevik_export_context.
 */
class OblevikImportContext(
    private val facade: ContextFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * filePath is required and described as absolute. Unlike the lookup tools, this definition
     * sets openWorldHint and does not set readOnly.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_import_context",
        description = "Import context types from a file in the server workspace (exported with oblevik_export_context).",
        inputSchema = schema(
            "filePath"    to strProp("Absolute path within one of the server's allowed import directories"),
            "profileCode" to strProp("Profile code, case-sensitive (e.g. 'DEMO') (required)"),
            required = listOf("filePath", "profileCode"),
        ),
        openWorldHint = true,
    )

    /**
     * If validation, path resolution or opening the file throws, the exception leaves execute
     * before the facade is called.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        // Validation comes first, and buildCommand opens the file, so the file is opened only
        // after the profile code passes.
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        // The facade receives the already opened stream inside the command, not the path.
        val result = facade.importContext(buildCommand(arguments))
        // The facade's result is serialized as returned, with no filtering or reshaping here.
        return mapper.writeValueAsString(result)
    }

    /**
     * filePath is read with str rather than notBlank. Paths.get parses the raw string, and
     * resolveForRead decides the path that is actually opened. Files.newInputStream throws an
     * IOException if that file cannot be opened.
     */
    private fun buildCommand(arguments: Map<String, Any?>) = ImportContextCommand(
        inputStream = Files.newInputStream(workspace.resolveForRead(Paths.get(arguments.str("filePath")))),
        profileCode = arguments.notBlank("profileCode"),
    )
}
