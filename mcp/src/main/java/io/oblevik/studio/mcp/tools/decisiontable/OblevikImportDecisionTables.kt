/*
 * Imports decision tables from a ZIP file on the server and returns the facade's result as JSON.
 * execute first checks the optional profile code. buildCommand then resolves the given path
 * through McpWorkspace and reads the whole file into memory. It hands the bytes to
 * DecisionTableFacade as an in-memory multipart upload named after the resolved file.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.dto.ImportDecisionTablesCommand
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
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

internal class OblevikImportDecisionTables(
    private val facade: DecisionTableFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * Flagged destructive, so MCP clients can treat the call as one that changes stored data.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_import_decision_tables",
        description = "Import decision tables (also known as parameters in Oblevik) from a ZIP file in the " +
            "server workspace\n(exported with oblevik_export_decision_tables).",
        inputSchema = schema(
            "filePath" to strProp("Absolute path within one of the server's allowed import directories"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("filePath"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.nullOrNotBlank("profileCode")
        // Because the profile is checked before buildCommand runs, an unknown profile fails
        // without the file being opened.
        profileCode.validateProfileCode(getProfilesPort)
        val result = facade.importDecisionTables(buildCommand(arguments))
        return mapper.writeValueAsString(result)
    }

    private fun buildCommand(arguments: Map<String, Any?>): ImportDecisionTablesCommand {
        val path = Paths.get(arguments.str("filePath"))
        // The workspace handles the path before any read happens. Only the resolved path, never
        // the raw argument, is read and used for the upload's file name.
        val resolved = workspace.resolveForRead(path)
        // readAllBytes loads the whole archive into memory and throws an IOException if the file
        // cannot be read.
        val bytes = Files.readAllBytes(resolved)
        // profileCode is read from the arguments again here and gives the same value that execute
        // checked.
        return ImportDecisionTablesCommand(
            file = ByteArrayMultipartFile(bytes, resolved.fileName.toString()),
            profileCode = arguments.nullOrNotBlank("profileCode"),
        )
    }
}
