/*
 * Turns a loosely typed argument map into an ExportSnapshotRequest, validates it, runs the
 * snapshot export through SnapshotFacade and writes the returned zip bytes to a path resolved by
 * the MCP workspace. Control runs from execute into buildRequest, whose extension helpers turn
 * each optional nested map into element, test or name-filter configuration and leave absent
 * sections null. Profile codes are expanded through GetProfilesPort when the "all" token appears.
 * The tool answers with a small JSON summary of the written file, not the zip content itself.
 */
package io.oblevik.studio.mcp.tools.snapshot

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.snapshot.dto.NameFilter
import io.oblevik.studio.app.snapshot.dto.NameFilterType
import io.oblevik.studio.app.snapshot.`in`.adapter.mvc.ExportSnapshotRequest
import io.oblevik.studio.app.snapshot.usecases.SnapshotFacade
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.mapOrNull
import io.oblevik.studio.mcp.tools.objProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import java.nio.file.Files
import java.nio.file.Paths
import tools.jackson.databind.ObjectMapper

/**
 * Exports a snapshot of selected configuration elements and writes the zip into the
 * server export workspace.
 *
 * `profileCodes` containing the [ALL_PROFILES] token is resolved to the codes of all profiles.
 */
class OblevikExportSnapshot(
    private val facade: SnapshotFacade,
    private val mapper: ObjectMapper,
    private val getProfilesPort: GetProfilesPort,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
) : McpTool {

    /**
     * Marked destructive because execute writes, and may overwrite, a file at outputPath; only
     * outputPath is required.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_export_snapshot",
        description = """
            Export a snapshot (zip) of selected configuration elements.
            Saves the zip file into the server export workspace and returns the file path.
            Use boolean flags and element configs to control what gets exported.
            Omit an element config (functions/decisionTables/flows) to skip it entirely.
            ElementConfig fields: nameFilter (optional prefix filter: {type: INCLUDE_BEGINS_WITH|EXCLUDE_BEGINS_WITH|NONE, values: [...]};
            omitting nameFilter entirely is equivalent to {type: NONE} - both mean "no prefix filtering, match everything";
            values is ignored for NONE), filterByTags (filter by tags), onlyFromActiveSession (bool).
        """.trimIndent(),
        inputSchema = schema(
            "outputPath" to strProp(
                "Absolute path within the server's allowed export directory, " +
                    "e.g. '/tmp/oblevik-mcp-workspace/snapshot.zip'"
            ),
            "profileCodes" to strArrProp(
                "Profile codes to export. Use [\"all\"] to export all profiles, " +
                    "specific codes e.g. [\"DEMO\",\"X\"] to export selected, " +
                    "or omit/empty to skip domain export."
            ),
            "domains" to boolProp("Include domain configuration. Default: true"),
            "tags" to boolProp("Include tags. Default: true"),
            "functions" to schema(
                "nameFilter" to nameFilterProp("Filter functions by code prefix (omit = all)"),
                "filterByTags" to strArrProp("Filter functions by tags (empty = all)"),
                "onlyFromActiveSession" to boolProp("Only functions from active work session"),
            ),
            "decisionTables" to schema(
                "nameFilter" to nameFilterProp("Filter decision tables by code prefix (omit = all)"),
                "filterByTags" to strArrProp("Filter decision tables by tags (empty = all)"),
                "onlyFromActiveSession" to boolProp("Only decision tables from active work session"),
            ),
            "flows" to schema(
                "nameFilter" to nameFilterProp("Filter flows by code prefix (omit = all)"),
                "filterByTags" to strArrProp("Filter flows by tags (empty = all)"),
                "onlyFromActiveSession" to boolProp("Only flows from active work session"),
            ),
            "profile" to schema("withContext" to boolProp("Include context types in profile export")),
            "tests" to schema("nameFilter" to nameFilterProp("Filter tests by name prefix (omit = all)")),
            "testPackages" to schema("nameFilter" to nameFilterProp("Filter test packages by name prefix (omit = all)")),
            required = listOf("outputPath"),
        ),
        destructive = true,
    )

    /**
     * The enum strings must match NameFilterType constant names, since toNameFilter upper-cases
     * the type and resolves it with valueOf.
     */
    private fun nameFilterProp(description: String): Map<String, Any> =
        objProp(
            description,
            "type" to enumProp(
                "Whether values are an include or exclude prefix list, or NONE for no filtering (equivalent to omitting nameFilter entirely)",
                listOf("INCLUDE_BEGINS_WITH", "EXCLUDE_BEGINS_WITH", "NONE")
            ),
            "values" to strArrProp("Code/name prefixes"),
        )

    override fun execute(arguments: Map<String, Any?>): String {
        // Validation runs on the assembled request after profile codes are expanded, so it sees
        // the resolved set rather than the raw "all" token.
        val request = validator.validate(buildRequest(arguments))
        // toCommand gets the first raw profileCodes entry, taken before "all" expansion, or null
        // when the list is empty; for example ["all","DEMO"] passes "all".
        val result = facade.export(request.toCommand(strList(arguments, "profileCodes").firstOrNull()))

        // The Path returned by resolveForWrite, not the caller's raw string, is the one written
        // and reported back.
        val outputPath = workspace.resolveForWrite(Paths.get(str(arguments, "outputPath")))
        // Files.write with no options creates the file or truncates an existing one, so exporting
        // twice to the same path replaces the earlier zip.
        Files.write(outputPath, result.content)

        // filePath is the resolved path, fileName is the name the facade produced, separate from
        // the name in outputPath, and sizeBytes is the zip's byte count.
        return mapper.writeValueAsString(
            mapOf(
                "filePath" to outputPath.toString(),
                "fileName" to result.fileName,
                "sizeBytes" to result.content.size,
            )
        )
    }

    /**
     * Omitted sections stay null, which is how an element type is skipped; domains and tags
     * instead default to true when omitted.
     */
    private fun buildRequest(arguments: Map<String, Any?>): ExportSnapshotRequest {
        val profileCodes = strList(arguments, "profileCodes")
        return ExportSnapshotRequest(
            profileCodes = resolveProfileCodes(profileCodes.toSet()),
            domains = boolOr(arguments, "domains", true),
            tags = boolOr(arguments, "tags", true),
            functions = mapOrNull(arguments, "functions")?.toElementConfig(),
            flows = mapOrNull(arguments, "flows")?.toElementConfig(),
            decisionTables = mapOrNull(arguments, "decisionTables")?.toElementConfig(),
            profile = mapOrNull(arguments, "profile")?.let {
                // An empty profile object still yields a configuration, with withContext false.
                ExportSnapshotRequest.ProfileConfiguration(
                    withContext = boolOr(it, "withContext", false)
                )
            },
            tests = mapOrNull(arguments, "tests")?.toTestConfig(),
            testPackages = mapOrNull(arguments, "testPackages")?.toTestConfig(),
        )
    }

    /**
     * filterByTags becomes a set, so duplicate tags collapse; onlyFromActiveSession defaults to
     * false.
     */
    private fun Map<String, Any?>.toElementConfig() =
        ExportSnapshotRequest.ElementConfiguration(
            nameFilter = toNameFilter(),
            filterByTags = strList(this, "filterByTags").toSet(),
            onlyFromActiveSession = boolOr(this, "onlyFromActiveSession", false),
        )

    private fun Map<String, Any?>.toTestConfig() =
        ExportSnapshotRequest.TestConfiguration(nameFilter = toNameFilter())

    /**
     * Returns null when nameFilter is absent; a filter given without a type gets a null type, and
     * its values are deduplicated into a set.
     */
    private fun Map<String, Any?>.toNameFilter(): NameFilter? =
        mapOrNull(this, "nameFilter")?.let {
            // Upper-casing lets "include_begins_with" map to INCLUDE_BEGINS_WITH, while an unknown
            // name makes valueOf throw IllegalArgumentException.
            NameFilter(
                type = strOrNull(it, "type")?.let { type -> NameFilterType.valueOf(type.uppercase()) },
                values = strList(it, "values").toSet(),
            )
        }

    /**
     * The "all" token is matched case-sensitively and overrides codes listed beside it:
     * ["all","DEMO"] becomes every profile code, ["DEMO","X"] passes through unchanged and an
     * empty set stays empty.
     */
    private fun resolveProfileCodes(profileCodes: Set<String>): Set<String> =
        if (ALL_PROFILES in profileCodes)
            getProfilesPort.handle().map { it.profile.code }.toSet()
        else profileCodes

    companion object {
        private const val ALL_PROFILES = "all"
    }
}
