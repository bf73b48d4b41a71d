/*
 * Imports flows from a ZIP archive that already sits on the server. The filePath argument is
 * resolved through McpWorkspace, and the whole file is read into memory. The bytes are wrapped as
 * a multipart file named after the resolved path and passed to FlowFacade.importFlows along with
 * an optional profile code. The profile code is checked with GetProfilesPort before the file is
 * touched, and the ImportFlowsResult is returned as JSON.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.studio.app.flow.dto.ImportFlowsCommand
import io.oblevik.studio.app.flow.dto.ImportFlowsResult
import io.oblevik.studio.app.flow.usecase.FlowFacade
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
import java.nio.file.Files
import java.nio.file.Paths
import tools.jackson.databind.ObjectMapper

class OblevikImportFlows(
    private val facade: FlowFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_import_flows",
        description = "Import flows from a ZIP file in the server workspace (exported with oblevik_export_flows).\n" +
            "Note: report status is INFO on success (not SUCCESS); flow code in the report has a {FLOW} prefix.",
        inputSchema = schema(
            "filePath" to strProp("Absolute path within one of the server's allowed import directories"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("filePath"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // This runs ahead of buildCommand, so the archive is not read when the check throws.
        validateProfileCode(arguments.nullOrNotBlank("profileCode"), getProfilesPort)
        val result: ImportFlowsResult = facade.importFlows(buildCommand(arguments))
        return mapper.writeValueAsString(result)
    }

    private fun buildCommand(arguments: Map<String, Any?>): ImportFlowsCommand {
        // Only the path returned by resolveForRead is read. The raw argument string is never
        // opened directly, and its file name becomes the multipart file name.
        val path = workspace.resolveForRead(Paths.get(arguments.str("filePath")))
        // readAllBytes loads the entire archive into one byte array, so memory use grows with file
        // size. It throws IOException if the file cannot be read.
        val fileBytes = Files.readAllBytes(path)
        return ImportFlowsCommand(
            zipFile = ByteArrayMultipartFile(fileBytes, path.fileName.toString()),
            profileCode = arguments.nullOrNotBlank("profileCode"),
        )
    }
}
