/*
 * Exports a profile's domain type definitions to a file in the server's export workspace. After
 * the profile check, the facade returns a resource and a file name. The workspace turns the
 * optional output directory and that name into a target path, where the bytes are written. The
 * tool returns a small JSON summary of the written file instead of its content.
 */
package io.oblevik.studio.mcp.tools.domain.definition

import io.oblevik.studio.app.hdomain.dto.ExportDomainDefinitionQuery
import io.oblevik.studio.app.hdomain.usecases.DomainFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import java.nio.file.Files

import tools.jackson.databind.ObjectMapper

class OblevikExportDomainDefinition(
    private val facade: DomainFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val workspace: McpWorkspace,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_export_domain_definition",
        description = "Export domain type definitions (schema) from a profile to a file. Saves the file into the server export workspace and returns the file path.",
        inputSchema = schema(
            "outputDir" to strProp("Absolute directory within the server's allowed export directory (optional, defaults to the configured export dir)"),
            "profileCode" to strProp("Profile code (required)"),
            required = listOf("profileCode"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = notBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val result = facade.exportDomainDefinition(ExportDomainDefinitionQuery(profileCode = profileCode))
        val bytes = result.resource.byteArray
        // outputDir is optional in the schema, so whatever strOrNull yields for it goes straight
        // to resolveForWrite, together with the file name chosen by the export itself.
        val target = workspace.resolveForWrite(strOrNull(arguments, "outputDir"), result.fileName)
        // With no open options given, Files.write creates the file or truncates an existing one,
        // so repeating an export to the same path replaces the earlier file.
        Files.write(target, bytes)
        // sizeBytes is the length of the byte array that was written; for example, a 2048-byte
        // export reports 2048.
        return mapper.writeValueAsString(
            mapOf("filePath" to target.toString(), "fileName" to result.fileName, "sizeBytes" to bytes.size),
        )
    }
}
