/*
 * Provides an MCP tool that loads a stored test case and writes it as an exported file into the
 * server workspace. The `execute` method drives the whole path. It checks the profile code first,
 * then fetches the test case through the facade. `buildRequest` reshapes that test case into an
 * export request, which the validator checks before the facade exports it. Finally the workspace
 * resolves a write path, the bytes are written there, and a JSON summary is returned. The file is
 * meant to be read back by `oblevik_import_tests`.
 */
package io.oblevik.studio.mcp.tools.test

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.test.dto.GetTestCaseQuery
import io.oblevik.studio.app.test.dto.GetTestCaseResult
import io.oblevik.studio.app.test.`in`.adapter.mvc.ArgumentRequest
import io.oblevik.studio.app.test.`in`.adapter.mvc.ElementRequest
import io.oblevik.studio.app.test.`in`.adapter.mvc.ExportTestCaseRequest
import io.oblevik.studio.app.test.usecases.TestCaseFacade
import io.oblevik.studio.domain.test.vo.ResultType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import java.nio.file.Files

import tools.jackson.databind.ObjectMapper

class OblevikExportTestCases(
    private val facade: TestCaseFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    /**
     * Only `name` is required. The tool is marked destructive because `execute` writes a file to
     * disk.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_export_tests",
        description = "Export a test case to an XLSX file. Saves the file into the server export workspace; can be imported back with oblevik_import_tests.",
        inputSchema = schema(
            "name" to strProp("Test case name"),
            "outputDir" to strProp("Absolute directory within the server's allowed export directory (optional, defaults to the configured export dir)"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("name"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = nullOrNotBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)

        // The profile code is checked before this lookup, and it may be null here. In that case it
        // is passed to the query unchanged.
        val testCase = facade.getTestCase(GetTestCaseQuery(name = notBlank(arguments, "name"), profileCode = profileCode))
        // Validation runs before both the export and any file access, so the request is checked
        // before anything is written.
        val request = validator.validate(buildRequest(testCase))
        val result = facade.exportTestCase(request.toCommand())
        // The file name comes from the export result, not from the caller. When `outputDir` is
        // absent, null is passed and the workspace picks the directory.
        val path = workspace.resolveForWrite(strOrNull(arguments, "outputDir"), result.fileName)
        // With default options, `Files.write` creates the file or truncates an existing one at
        // that path.
        Files.write(path, result.content)
        // The reply has the form `{"filePath": "...", "fileName": "...", "sizeBytes": 2048}`. Here
        // `sizeBytes` is the length of the exported byte array.
        return mapper.writeValueAsString(
            mapOf("filePath" to path.toString(), "fileName" to result.fileName, "sizeBytes" to result.content.size),
        )
    }

    // Every element is exported as NO_EXPECTED with no output.
    private fun buildRequest(testCase: GetTestCaseResult) = ExportTestCaseRequest(
        name = testCase.name,
        elements = testCase.elements.map { ElementRequest(it.code, it.type, it.expectedResult.value) },
        arguments = testCase.arguments.map {
            ArgumentRequest(
                code = it.code,
                type = it.type.unwrap(),
                value = it.value,
                description = it.description,
            )
        },
        columnDelimiter = testCase.columnDelimiter,
        elementResults = testCase.elements.map {
            ExportTestCaseRequest.ElementResultRequest(code = it.code, result = ResultType.NO_EXPECTED, output = null)
        },
    )
}
