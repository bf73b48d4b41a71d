/*
 * An MCP tool that exports a profile's domain configuration tree to a file in the server
 * workspace. After checking the profile code, it asks the facade for the export. It then writes
 * the returned bytes to a path chosen by the workspace and answers with a small JSON summary. No
 * request validator is involved; only the profile code is checked.
 */
package io.oblevik.studio.mcp.tools.domain.configuration

import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.domainconfiguration.dto.ExportDomainConfigurationQuery
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.validateProfileCode

import java.nio.file.Files

import tools.jackson.databind.ObjectMapper

class OblevikExportDomainConfiguration(
    private val facade: DomainConfigurationFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val workspace: McpWorkspace,
) : McpTool {

    /**
     * Only profileCode is required. Leaving out outputDir lets the workspace pick its configured
     * directory.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_export_domain_configuration",
        description = "Export domain configuration (elements tree) from a profile to a file. " +
            "Saves the file into the server export workspace and returns the file path.",
        inputSchema = schema(
            "outputDir" to strProp(
                "Absolute directory within the server's allowed export directory " +
                    "(optional, defaults to the configured export dir)"
            ),
            "profileCode" to strProp("Profile code (required)"),
            required = listOf("profileCode"),
        ),
        readOnly = false,
        destructive = true,
    )

    override fun execute(arguments: Map<String, *>): String {
        val profileCode = arguments.notBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val result = facade.exportDomainConfiguration(
            query = buildQuery(profileCode),
        )
        // The whole export is loaded into memory as one byte array, and its length is the reported
        // size.
        val content = result.resource.byteArray

        // A missing outputDir is passed on as null. The file name comes from the facade result,
        // not from the caller.
        val target = workspace.resolveForWrite(arguments.strOrNull("outputDir"), result.fileName)
        // Files.write with no options creates the file or truncates an existing one, so a repeated
        // export with the same name overwrites the earlier file.
        Files.write(target, content)

        // Returns a summary such as filePath, fileName and sizeBytes 2048 for a 2048-byte export,
        // not the file content.
        return mapper.writeValueAsString(
            mapOf(
                "filePath" to target.toString(),
                "fileName" to result.fileName,
                "sizeBytes" to content.size,
            )
        )
    }

    /**
     * The query carries only the profile code.
     */
    private fun buildQuery(profileCode: String) = ExportDomainConfigurationQuery(
        profileCode = profileCode,
    )
}
