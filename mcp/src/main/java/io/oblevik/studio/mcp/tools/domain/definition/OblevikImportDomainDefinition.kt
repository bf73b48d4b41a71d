/*
 * Imports domain type definitions into a profile from a file already on the server. Execution
 * checks the profile code first. buildCommand then resolves the given path under the workspace's
 * read rules and opens it as a stream. The stream, the profile code and the removeUnused flag go
 * into the command that the facade imports, and the facade's result comes back as JSON.
 */
package io.oblevik.studio.mcp.tools.domain.definition

import io.oblevik.studio.app.hdomain.dto.ImportDomainDefinitionCommand
import io.oblevik.studio.app.hdomain.usecases.DomainFacade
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

class OblevikImportDomainDefinition(
    private val facade: DomainFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val workspace: McpWorkspace,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_import_domain_definition",
        description = "Import domain type definitions (schema) from a file in the server workspace (exported with oblevik_export_domain_definition). Requires no open work sessions — publish or reject pending changes first.",
        inputSchema = schema(
            "filePath" to strProp("Absolute path within one of the server's allowed import directories"),
            "profileCode" to strProp("Profile code (required)"),
            "removeUnused" to boolProp("Remove domain types not present in the imported file. Default: false"),
            required = listOf("filePath", "profileCode"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = notBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        // buildCommand runs only after the profile check has returned, so the file is resolved and
        // opened only once that check has passed.
        val result = facade.importDomainDefinition(buildCommand(arguments, profileCode))
        return mapper.writeValueAsString(result)
    }

    private fun buildCommand(arguments: Map<String, Any?>, profileCode: String): ImportDomainDefinitionCommand {
        // The workspace resolves the path before any file access. Files.newInputStream then throws
        // NoSuchFileException if the resolved file does not exist.
        val source = workspace.resolveForRead(Paths.get(str(arguments, "filePath")))
        // removeUnused falls back to false, so by default the domain types missing from the file
        // are kept. The opened stream is handed to the facade inside the command.
        return ImportDomainDefinitionCommand(
            inputStream = Files.newInputStream(source),
            profileCode = profileCode,
            removeUnused = boolOr(arguments, "removeUnused", false),
        )
    }
}
