package io.oblevik.studio.app.test.dto

import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.test.TestCase
import io.oblevik.studio.domain.test.vo.ColumnDelimiter
import io.oblevik.studio.domain.test.vo.RepeatConfiguration
import io.oblevik.studio.domain.test.vo.ResultType
import java.io.InputStream
import java.time.LocalDateTime

/** [profileCode] is only the scope the elements resolve in: test cases belong to no profile. */
data class GetTestCaseQuery(val name: String, val profileCode: String? = null)

class GetTestCaseListQuery

data class TestCaseListItem(val name: String, val lastModifiedBy: String?, val lastModifiedDate: LocalDateTime?)

typealias GetTestCaseResult = TestCase
typealias UpdateTestCaseResult = TestCase
typealias ConvertTestCaseResult = TestCase

/** The content of a test case as given; [Element.expectedResult] null or blank means no expectation. */
sealed interface TestCaseCommand {
    val name: String
    val elements: List<Element>
    val arguments: List<Argument>
    val columnDelimiter: ColumnDelimiter

    data class Element(val code: String, val type: ElementType, val expectedResult: String?)

    data class Argument(val code: String, val argumentTypeCode: String, val value: String, val description: String?)
}

data class CreateTestCaseCommand(
    override val name: String,
    override val elements: List<TestCaseCommand.Element>,
    override val arguments: List<TestCaseCommand.Argument>,
    override val columnDelimiter: ColumnDelimiter,
) : TestCaseCommand

data class UpdateTestCaseCommand(
    override val name: String,
    override val elements: List<TestCaseCommand.Element>,
    override val arguments: List<TestCaseCommand.Argument>,
    override val columnDelimiter: ColumnDelimiter,
) : TestCaseCommand

data class DeleteTestCasesCommand(val names: List<String>)

/** A test case with the outcome of each element of a run, to write as XLSX. */
data class ExportTestCaseCommand(val testCase: CreateTestCaseCommand, val results: List<ElementOutcome>)

data class ElementOutcome(val code: String, val result: ResultType, val output: String?)

/** Reads an exported XLSX; the caller closes [inputStream]. */
data class ConvertTestCaseCommand(val inputStream: InputStream, val profileCode: String?)

/** Evaluate [elements] against the context of [arguments] within [profileCode]. */
data class RunTestCaseCommand(
    val elements: List<TestCaseCommand.Element>,
    val arguments: List<TestCaseCommand.Argument>,
    val columnDelimiter: ColumnDelimiter,
    val profiler: Boolean,
    val repeat: RepeatConfiguration?,
    val profileCode: String?,
)

/**
 * The outcome of a run: ERROR when an element erred, else FAILED when one failed, else PASSED; the
 * elements of the last iteration; [repeat] when the run was repeated.
 */
data class RunTestCaseResult(
    val status: ResultType,
    val elements: List<ElementRunResult>,
    val summary: Map<ResultType, Int>,
    val repeat: RepeatSummary?,
)

/** [output] is the actual result; [durationMs] is set when the profiler is on. */
data class ElementRunResult(
    val code: String,
    val type: ElementType,
    val result: ResultType,
    val expected: String?,
    val output: String?,
    val errorMessage: String?,
    val durationMs: Double?,
)

data class RepeatSummary(val iterations: Int, val totalMs: Long, val avgMs: Double)
