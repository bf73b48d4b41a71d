/*
 * Provides an MCP tool that reads an XLSX file from an allowed import location, converts it into
 * test case data and saves it as a new test case. The `execute` method checks the profile code
 * first. It then resolves the path through the workspace and streams the file into the facade's
 * conversion. `buildCommand` maps the converted data into a create command, and the creation
 * result is returned as JSON.
 */
package io.oblevik.studio.mcp.tools.test

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.test.dto.ConvertTestCaseCommand
import io.oblevik.studio.app.test.dto.ConvertTestCaseResult
import io.oblevik.studio.app.test.dto.CreateTestCaseCommand
import io.oblevik.studio.app.test.dto.TestCaseCommand
import io.oblevik.studio.app.test.usecases.TestCaseFacade
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.McpWorkspace
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode

import java.nio.file.Files
import java.nio.file.Paths

import tools.jackson.databind.ObjectMapper

class OblevikImportTestCases(
    private val facade: TestCaseFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    override val definition = McpToolDefinition(
        name = "oblevik_import_tests",
        description = "Import a test case from an XLSX file in the server workspace (exported with oblevik_export_tests). Converts the file and saves the test case.",
        inputSchema = schema(
            "filePath" to strProp("Absolute path within one of the server's allowed import directories"),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("filePath"),
        ),
        destructive = true,
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = nullOrNotBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)

        // The caller's path is not opened directly. It goes through `resolveForRead` first.
        val path = workspace.resolveForRead(Paths.get(str(arguments, "filePath")))
        // The `use` block closes the stream once conversion returns or throws. Conversion must
        // therefore finish reading inside this block.
        val converted = Files.newInputStream(path).use { input ->
            facade.convertTestCase(ConvertTestCaseCommand(inputStream = input, profileCode = profileCode))
        }

        // Creation starts only after the file has been fully converted and closed.
        val result = facade.createTestCase(buildCommand(converted))
        return mapper.writeValueAsString(result)
    }

    /**
     * Each argument's unwrapped type becomes `argumentTypeCode`, and each element keeps its code,
     * type and expected result value.
     */
    private fun buildCommand(converted: ConvertTestCaseResult) = CreateTestCaseCommand(
        name = converted.name,
        elements = converted.elements.map { TestCaseCommand.Element(it.code, it.type, it.expectedResult.value) },
        arguments = converted.arguments.map {
            TestCaseCommand.Argument(
                code = it.code,
                argumentTypeCode = it.type.unwrap(),
                value = it.value,
                description = it.description,
            )
        },
        columnDelimiter = converted.columnDelimiter,
    )
}
