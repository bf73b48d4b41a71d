/*
 * Runs a stored test case for an MCP caller and returns the run result as JSON. It reads the
 * optional profile code, profiler flag and repeat settings from the raw argument map and fetches
 * the test case by name. It then rebuilds a run request from the stored elements and arguments,
 * validates that request and hands it to the facade as a command. The same profile code is used
 * for the lookup and for the run, so both act on one profile.
 */
package io.oblevik.studio.mcp.tools.test

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.test.dto.GetTestCaseQuery
import io.oblevik.studio.app.test.dto.GetTestCaseResult
import io.oblevik.studio.app.test.`in`.adapter.mvc.ArgumentRequest
import io.oblevik.studio.app.test.`in`.adapter.mvc.ElementRequest
import io.oblevik.studio.app.test.`in`.adapter.mvc.RunTestCaseRequest
import io.oblevik.studio.app.test.usecases.TestCaseFacade
import io.oblevik.studio.domain.test.vo.RepeatConfiguration
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.validateProfileCode
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.intOrNull
import io.oblevik.studio.mcp.tools.longOrNull
import io.oblevik.studio.mcp.tools.mapOrNull
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.intProp
import io.oblevik.studio.mcp.tools.objProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strProp

import tools.jackson.databind.ObjectMapper

internal class OblevikRunTestCase(
    private val facade: TestCaseFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort
) : McpTool {

    /**
     * Only name is required; repeat is a nested object whose count and durationSeconds are both
     * optional integers.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_run_test",
        description = "Run a test case by name. Fetches the stored test case and executes it.",
        inputSchema = schema(
            "name" to strProp("Test case name"),
            "profileCode" to strProp("Optional profile code"),
            "profiler" to boolProp("Enable profiler"),
            "repeat" to objProp(
                "Repeat configuration",
                "count" to intProp("Number of times to repeat the test"),
                "durationSeconds" to intProp("Duration in seconds to repeat the test")
            ),
            required = listOf("name")
        )
    )

    override fun execute(arguments: Map<String, Any?>): String {
        // The profile code is checked against the known profiles before the test case is fetched,
        // so a bad code stops the call before any lookup or run.
        val profileCode = arguments.nullOrNotBlank("profileCode").also { validateProfileCode(it, getProfilesPort) }
        val profiler = arguments.boolOr("profiler", false)
        // Repeat settings are built only when the repeat key yields a map; otherwise the run gets
        // a null repeat.
        val repeat = arguments.mapOrNull("repeat")?.let(::toRepeat)

        val testCase = facade.getTestCase(
            GetTestCaseQuery(name = arguments.notBlank("name"), profileCode = profileCode)
        )
        // The request comes from the stored test case rather than from caller input, so the caller
        // can only change the profiler flag and repeat settings.
        val request = validator.validate(buildRequest(testCase, profiler, repeat))
        val result = facade.runTestCase(request.toCommand(profileCode))
        return mapper.writeValueAsString(result)
    }

    /**
     * count is read as an Int and durationSeconds as a Long, to fit RepeatConfiguration's
     * constructor, even though the schema declares both as integers.
     */
    private fun toRepeat(map: Map<String, Any?>): RepeatConfiguration =
        RepeatConfiguration(map.intOrNull("count"), map.longOrNull("durationSeconds"))

    private fun buildRequest(
        testCase: GetTestCaseResult,
        profiler: Boolean,
        repeat: RepeatConfiguration?
    ): RunTestCaseRequest {
        // A stored empty expected result is sent as null, so "" becomes null while "OK" passes
        // through unchanged.
        val elements = testCase.elements.map {
            ElementRequest(it.code, it.type, it.expectedResult.value.ifEmpty { null })
        }
        val arguments = testCase.arguments.map {
            // unwrap turns the stored argument type into the plain value that ArgumentRequest
            // takes.
            ArgumentRequest(it.code, it.type.unwrap(), it.value, it.description)
        }
        return RunTestCaseRequest(elements, arguments, testCase.columnDelimiter, profiler, repeat)
    }
}
