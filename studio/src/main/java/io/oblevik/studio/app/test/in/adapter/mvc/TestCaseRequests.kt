/*
 * Declares the request bodies of the test-case endpoints. Each one maps through toCommand to the
 * matching command of the test DTOs. @Valid on the element and argument lists makes bean
 * validation check each item's @NotBlank fields when the request is validated. Update has no name
 * field, so its name is passed into toCommand, as the profile code is for a run. Export turns each
 * element result into an ElementOutcome.
 */
package io.oblevik.studio.app.test.`in`.adapter.mvc

import io.oblevik.studio.app.test.dto.CreateTestCaseCommand
import io.oblevik.studio.app.test.dto.DeleteTestCasesCommand
import io.oblevik.studio.app.test.dto.ElementOutcome
import io.oblevik.studio.app.test.dto.ExportTestCaseCommand
import io.oblevik.studio.app.test.dto.RunTestCaseCommand
import io.oblevik.studio.app.test.dto.TestCaseCommand
import io.oblevik.studio.app.test.dto.UpdateTestCaseCommand
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.test.vo.ColumnDelimiter
import io.oblevik.studio.domain.test.vo.RepeatConfiguration
import io.oblevik.studio.domain.test.vo.ResultType
import jakarta.validation.Valid
import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.NotEmpty

/** An element to test; [gitVersion] (null: the current one) is read by the runtime request only. */
data class ElementRequest(
    @field:NotBlank val code: String,
    val type: ElementType,
    val expectedResult: String? = null,
    val gitVersion: String? = null,
) {
    /**
     * gitVersion is not carried into the command.
     */
    fun toCommand() = TestCaseCommand.Element(code, type, expectedResult)
}

/** An argument: its [value] as text and its [type] code, such as `integer`. */
data class ArgumentRequest(
    @field:NotBlank val code: String,
    @field:NotBlank val type: String,
    val value: String,
    val description: String? = null,
) {
    /**
     * type becomes argumentTypeCode. The value stays as text for the command's consumer to
     * interpret.
     */
    fun toCommand() = TestCaseCommand.Argument(code, type, value, description)
}

data class CreateTestCaseRequest(
    @field:NotBlank val name: String,
    @field:Valid val elements: List<ElementRequest>,
    @field:Valid val arguments: List<ArgumentRequest>,
    val columnDelimiter: ColumnDelimiter,
) {
    /**
     * Elements and arguments keep their request order.
     */
    fun toCommand() = CreateTestCaseCommand(name, elements.map { it.toCommand() }, arguments.map { it.toCommand() }, columnDelimiter)
}

/** The whole new content of a test case: elements and arguments left out are removed. */
data class UpdateTestCaseRequest(
    @field:Valid val elements: List<ElementRequest>,
    @field:Valid val arguments: List<ArgumentRequest>,
    val columnDelimiter: ColumnDelimiter,
) {
    /**
     * The given name becomes the command's name, and the body gives its whole content.
     */
    fun toCommand(name: String) = UpdateTestCaseCommand(name, elements.map { it.toCommand() }, arguments.map { it.toCommand() }, columnDelimiter)
}

data class DeleteTestCasesRequest(@field:NotEmpty val names: List<String>) {
    fun toCommand() = DeleteTestCasesCommand(names)
}

/** A test case and the result of each element, as the export writes them. */
data class ExportTestCaseRequest(
    @field:NotBlank val name: String,
    @field:Valid val elements: List<ElementRequest>,
    @field:Valid val arguments: List<ArgumentRequest>,
    val columnDelimiter: ColumnDelimiter,
    val elementResults: List<ElementResultRequest>,
) {
    data class ElementResultRequest(val code: String, val result: ResultType, val output: String?)

    /**
     * Reuses CreateTestCaseRequest's mapping, so an export converts elements and arguments exactly
     * as a create does. This request is built directly, so no bean validation runs on it here.
     */
    fun toCommand() = ExportTestCaseCommand(
        CreateTestCaseRequest(name, elements, arguments, columnDelimiter).toCommand(),
        elementResults.map { ElementOutcome(it.code, it.result, it.output) },
    )
}

data class RunTestCaseRequest(
    @field:Valid val elements: List<ElementRequest>,
    @field:Valid val arguments: List<ArgumentRequest>,
    val columnDelimiter: ColumnDelimiter,
    val profiler: Boolean,
    @field:Valid val repeat: RepeatConfiguration?,
) {
    /**
     * repeat and profiler pass through unchanged, and profileCode sets where the elements are
     * evaluated.
     */
    fun toCommand(profileCode: String?) =
        RunTestCaseCommand(elements.map { it.toCommand() }, arguments.map { it.toCommand() }, columnDelimiter, profiler, repeat, profileCode)
}
