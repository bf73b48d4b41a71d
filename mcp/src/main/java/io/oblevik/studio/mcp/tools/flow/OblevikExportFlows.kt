/*
 * Exports flows to a ZIP file in the server's workspace. After the profile check and request
 * validation, FlowFacade.exportFlows produces a file name and its bytes. McpWorkspace then picks
 * the target path, the bytes are written there, and the path, name and size are returned as JSON.
 * The export is built before the path is resolved, so a rejected outputDir throws after the ZIP
 * already exists in memory, and nothing is written.
 */
package io.oblevik.studio.mcp.tools.flow

import io.oblevik.studio.app.flow.`in`.adapter.mvc.ExportFlowsRequest
import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import java.nio.file.Files
import tools.jackson.databind.ObjectMapper

class OblevikExportFlows(
    private val facade: FlowFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_export_flows",
        description = """
            |Export flows to a ZIP file.
            |Saves the zip into the server export workspace and returns the file path.
        """.trimMargin(),
        inputSchema = schema(
            "outputDir" to strProp("Absolute directory within the server's allowed export directory (optional, defaults to the configured export dir)"),
            "codes" to strArrProp("List of flow codes to export"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("codes"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = arguments.nullOrNotBlank("profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        val request = validator.validate(buildRequest(arguments))
        val result = facade.exportFlows(request.toCommand(profileCode))
        // outputDir may be absent, leaving the choice of directory to resolveForWrite. The file
        // name always comes from the export result, not from the caller.
        val target = workspace.resolveForWrite(arguments.strOrNull("outputDir"), result.fileName)
        // Files.write with no options creates the file or truncates an existing one, so a repeated
        // export with the same name overwrites it.
        Files.write(target, result.content)
        // sizeBytes is the length of the byte array that was written, e.g. 2048 for a 2048-byte
        // ZIP.
        return mapper.writeValueAsString(
            mapOf(
                "filePath" to target.toString(),
                "fileName" to result.fileName,
                "sizeBytes" to result.content.size,
            )
        )
    }

    private fun buildRequest(arguments: Map<String, Any?>) = ExportFlowsRequest(codes = arguments.strList("codes"))
}
