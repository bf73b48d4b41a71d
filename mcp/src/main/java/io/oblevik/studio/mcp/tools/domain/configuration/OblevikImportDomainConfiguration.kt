/*
 * Exposes a tool, marked destructive, that loads a domain configuration from a file in the server
 * workspace into a profile. execute checks the profile code, builds the import command from the
 * arguments, hands it to the facade and returns the import result serialized as JSON. The file is
 * opened only inside buildCommand, after the profile check.
 */
package io.oblevik.studio.mcp.tools.domain.configuration

import io.oblevik.studio.app.domainconfiguration.DomainConfigurationFacade
import io.oblevik.studio.app.domainconfiguration.dto.ImportDomainConfigurationCommand
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import java.nio.file.Files
import java.nio.file.Paths
import tools.jackson.databind.ObjectMapper

class OblevikImportDomainConfiguration(
    private val facade: DomainConfigurationFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val workspace: McpWorkspace,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_import_domain_configuration",
        description =
            "Import domain configuration (elements tree) from a file in the server workspace " +
                "(exported with oblevik_export_domain_configuration).",
        inputSchema = schema(
            properties = mapOf(
                "filePath" to strProp("Absolute path within one of the server's allowed import directories"),
                "profileCode" to strProp("Profile code (required)"),
                "removeUnused" to boolProp("Remove domain elements not present in the imported file. Default: false"),
            ),
            required = listOf("filePath", "profileCode"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.notBlank("profileCode").also { validateProfileCode(it, getProfilesPort) }
        // buildCommand runs here, after validation, so the file path is resolved and opened only
        // once the profile check has run.
        val result = facade.importDomainConfiguration(arguments.buildCommand(profileCode))
        return mapper.writeValueAsString(result)
    }

    // Streams the workspace file resolved through resolveForRead.
    private fun Map<String, Any?>.buildCommand(profileCode: String) = ImportDomainConfigurationCommand(
        inputStream = Files.newInputStream(workspace.resolveForRead(Paths.get(str("filePath")))),
        profileCode = profileCode,
        removeUnused = boolOr("removeUnused", false),
    )
}
