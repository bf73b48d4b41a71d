/*
 * Exposes a read-only MCP tool that looks up a snapshot import job by numeric ID through
 * SnapshotFacade and returns the facade's result as JSON, without reshaping it.
 */
package io.oblevik.studio.mcp.tools.snapshot

import io.oblevik.studio.app.snapshot.dto.AsyncImportJobResult
import io.oblevik.studio.app.snapshot.dto.GetSnapshotImportJobQuery
import io.oblevik.studio.app.snapshot.usecases.SnapshotFacade
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.intProp
import io.oblevik.studio.mcp.tools.int
import io.oblevik.studio.mcp.tools.schema
import tools.jackson.databind.ObjectMapper

class OblevikGetSnapshotImportJob(
    private val facade: SnapshotFacade,
    private val mapper: ObjectMapper,
) : McpTool {

    override val definition = McpToolDefinition(
        name = "oblevik_get_snapshot_import_job",
        description = """
            Get the current status of a snapshot import job by its ID.
            Use this to poll for the result after calling oblevik_import_snapshot.
            Returns status (QUEUED, RUNNING, DONE, FAILED), errorMessage if failed, and importHistoryId if completed successfully.
        """.trimIndent(),
        inputSchema = schema(
            "jobId" to intProp("ID of the snapshot import job"),
            required = listOf("jobId"),
        ),
        readOnly = true,
    )

    /**
     * This tool only reads job state, so it is safe to call repeatedly while polling after
     * oblevik_import_snapshot.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        // jobId is the only argument read; any other keys in the map are ignored.
        val jobId = int(arguments, "jobId")
        val result: AsyncImportJobResult = facade.getSnapshotImportJob(GetSnapshotImportJobQuery(jobId))
        // The whole AsyncImportJobResult is serialized, so the returned fields follow that DTO's
        // properties as the mapper writes them.
        return mapper.writeValueAsString(result)
    }
}
