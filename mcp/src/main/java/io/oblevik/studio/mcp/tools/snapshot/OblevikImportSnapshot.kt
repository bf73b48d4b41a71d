/*
 * Exposes a tool that takes a ZIP file from the server and submits it as a snapshot import job,
 * returning the facade's result as JSON without waiting for the import to finish. execute first
 * checks the optional profile code against the profile port, then resolves the caller's path
 * through the workspace. It then reads the file's name, size and content from that resolved path
 * into a command for the facade. Callers poll the result with the separate job tool.
 */
package io.oblevik.studio.mcp.tools.snapshot

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.snapshot.dto.SubmitSnapshotImportCommand
import io.oblevik.studio.app.snapshot.usecases.SnapshotFacade
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import java.nio.file.Files
import java.nio.file.Paths
import tools.jackson.databind.ObjectMapper

class OblevikImportSnapshot(
    private val facade: SnapshotFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * Flagged destructive, and the text tells clients to ask the user before setting autoPublish,
     * since publishing follows the import automatically.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_import_snapshot",
        description = """
            Submit a Oblevik configuration snapshot import job from a ZIP file on the server.
            Returns the jobId immediately — use oblevik_get_snapshot_import_job to poll for the result.
            Set autoPublish=true to automatically publish imported changes after a successful import.
            By default autoPublish=false — always ask the user before publishing.
        """.trimIndent(),
        inputSchema = schema(
            "filePath" to strProp("Absolute path within one of the server's allowed import directories"),
            "autoPublish" to boolProp("Auto-publish imported changes (default: false)"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("filePath"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The profile code is checked before any file access, so an unknown code fails without the
        // ZIP ever being opened.
        val profileCode = arguments.nullOrNotBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        // Only the path returned by the workspace is used below, so the name, size and stream all
        // describe the same resolved file rather than the raw argument.
        val path = workspace.resolveForRead(Paths.get(arguments.str("filePath")))
        // Files.size and Files.newInputStream throw an IOException when the file is missing or
        // unreadable, so nothing is submitted in that case; the stream opened here is not closed
        // in this method.
        val command = SubmitSnapshotImportCommand(
            filename = path.fileName.toString(),
            size = Files.size(path),
            content = Files.newInputStream(path),
            profileCode = profileCode,
            autoPublish = arguments.boolOr("autoPublish", false),
        )
        // autoPublish falls back to false when the caller leaves it out.
        return mapper.writeValueAsString(facade.submitSnapshotImport(command))
    }
}
