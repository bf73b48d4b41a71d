/*
 * Exposes an MCP tool that exports a profile's context and saves it to disk. execute validates the
 * profile code, asks the facade for the export, lets the workspace turn the optional outputDir and
 * the export's file name into a path, writes the bytes there and returns a JSON summary.
 */
package io.oblevik.studio.mcp.tools.context

import io.oblevik.studio.app.context.dto.ExportContextCommand
import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.validateProfileCode
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp
import java.nio.file.Files
import tools.jackson.databind.ObjectMapper

class OblevikExportContext(
    private val facade: ContextFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * Unlike the listing tools, this definition sets openWorldHint instead of readOnly, and
     * execute writes a file.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_export_context",
        description = "Export all context types from a profile to a file. Saves the file into the server export workspace and returns the file path.",
        inputSchema = schema(
            "outputDir" to strProp("Absolute directory within the server's allowed export directory (optional, defaults to the configured export dir)"),
            "profileCode" to strProp("Profile code, case-sensitive (e.g. 'DEMO') (required)"),
            required = listOf("profileCode"),
        ),
        openWorldHint = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        validateProfileCode(arguments.notBlank("profileCode"), getProfilesPort)
        val result = facade.exportContext(buildCommand(arguments))
        // Path resolution has to wait for the export, because the file name only exists in its
        // result; an absent outputDir reaches resolveForWrite as whatever strOrNull returns.
        val out = workspace.resolveForWrite(arguments.strOrNull("outputDir"), result.fileName)
        // With no open options, Files.write creates the file or truncates an existing one of that
        // name.
        Files.write(out, result.content)
        // sizeBytes is the length of the written byte array, so a 2048-byte export reports 2048.
        return mapper.writeValueAsString(mapOf(
            "filePath"  to out.toString(),
            "fileName"  to result.fileName,
            "sizeBytes" to result.content.size,
        ))
    }

    private fun buildCommand(arguments: Map<String, Any?>) = ExportContextCommand(
        profileCode = arguments.notBlank("profileCode"),
    )
}
