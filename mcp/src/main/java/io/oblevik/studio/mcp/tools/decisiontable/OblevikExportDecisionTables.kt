/*
 * Implements an MCP tool that exports decision tables to a ZIP file in the server's export
 * workspace. execute checks the optional profile code, asks the facade for the export bytes and
 * file name, and resolves a writable path from the optional outputDir plus that name. It then
 * writes the bytes to that path and returns JSON with the path, the name and the size.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.dto.ExportDecisionTableListQuery
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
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

class OblevikExportDecisionTables(
    private val facade: DecisionTableFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_export_decision_tables",
        description = """
            Export decision tables (also known as parameters in Oblevik) to a ZIP file.
            Saves the zip into the server export workspace and returns the file path.
        """.trimIndent(),
        inputSchema = schema(
            "outputDir" to strProp("Absolute directory within the server's allowed export directory (optional, defaults to the configured export dir)"),
            "codes" to strArrProp("List of decision table codes to export"),
            "profileCode" to strProp("Optional profile code — required when exporting tables that belong to a profile"),
            required = listOf("codes"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The profile code is checked first, before any export work or file write happens.
        validateProfileCode(nullOrNotBlank(arguments, "profileCode"), getProfilesPort)

        val query = buildQuery(arguments)
        val result = facade.exportDecisionTableList(query)
        // outputDir may be absent, which leaves the choice of directory to the workspace; the file
        // name always comes from the export result.
        val filePath = workspace.resolveForWrite(strOrNull(arguments, "outputDir"), result.fileName)
        // With no open options given, Files.write creates the file, or truncates and overwrites
        // one that already exists at this path.
        Files.write(filePath, result.content)
        // sizeBytes is the length of the byte array just written, not a size read back from disk.
        return mapper.writeValueAsString(
            mapOf(
                "filePath" to filePath.toString(),
                "fileName" to result.fileName,
                "sizeBytes" to result.content.size,
            )
        )
    }

    /**
     * The codes are deduplicated into a set, and the profile code is read through the same
     * not-blank helper that the validation above uses.
     */
    private fun buildQuery(arguments: Map<String, Any?>) = ExportDecisionTableListQuery(
        codes = strList(arguments, "codes").toSet(),
        profileCode = nullOrNotBlank(arguments, "profileCode"),
    )
}
