/*
 * Keeps test cases by name in a map and runs test cases against ElementEvaluator. The synchronized
 * methods create, read, update and delete cases in that map. Export and convert go through
 * TestCaseXlsx, and running uses only the command, never the stored cases. A run converts the
 * arguments once, then evaluates and renders each element as delimited text and compares that text
 * column by column with the expectation. It can repeat the whole pass by count or by time.
 */
package io.oblevik.studio.app.test.usecases

import io.oblevik.studio.app.common.dto.DeleteElementsResult
import io.oblevik.studio.app.common.dto.ExportFileResult
import io.oblevik.studio.app.errorhandling.LocalizedMessageFactory
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.test.dto.ConvertTestCaseCommand
import io.oblevik.studio.app.test.dto.ConvertTestCaseResult
import io.oblevik.studio.app.test.dto.CreateTestCaseCommand
import io.oblevik.studio.app.test.dto.DeleteTestCasesCommand
import io.oblevik.studio.app.test.dto.ElementRunResult
import io.oblevik.studio.app.test.dto.ExportTestCaseCommand
import io.oblevik.studio.app.test.dto.GetTestCaseListQuery
import io.oblevik.studio.app.test.dto.GetTestCaseQuery
import io.oblevik.studio.app.test.dto.GetTestCaseResult
import io.oblevik.studio.app.test.dto.RepeatSummary
import io.oblevik.studio.app.test.dto.RunTestCaseCommand
import io.oblevik.studio.app.test.dto.RunTestCaseResult
import io.oblevik.studio.app.test.dto.TestCaseCommand
import io.oblevik.studio.app.test.dto.TestCaseListItem
import io.oblevik.studio.app.test.dto.UpdateTestCaseCommand
import io.oblevik.studio.app.test.dto.UpdateTestCaseResult
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.test.ResultColumns
import io.oblevik.studio.domain.test.TestCase
import io.oblevik.studio.domain.test.TestCaseArgument
import io.oblevik.studio.domain.test.TestCaseElement
import io.oblevik.studio.domain.test.TypedValues
import io.oblevik.studio.domain.test.vo.ArgumentTypeCode
import io.oblevik.studio.domain.test.vo.ColumnDelimiter
import io.oblevik.studio.domain.test.vo.ExpectedResult
import io.oblevik.studio.domain.test.vo.ResultType
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper
import java.time.LocalDateTime
import java.util.Locale

/**
 * Test cases, stored by name outside any work session, and their runs: each element is evaluated
 * against the context of the typed arguments and its output compared with the expectation column by
 * column.
 */
@Service
class TestCaseFacade(
    private val workSessions: WorkSessionStore,
    private val evaluator: ElementEvaluator,
    private val messages: LocalizedMessageFactory,
    private val mapper: ObjectMapper,
) {
    /**
     * Sorted by name, so the list comes back in name order. Cases exist only in this map, not in
     * any work session.
     */
    private val cases = sortedMapOf<String, TestCase>()

    /**
     * Every method that touches the map synchronizes on this instance; the run, export and convert
     * methods do not.
     */
    @Synchronized
    fun getTestCaseList(query: GetTestCaseListQuery): List<TestCaseListItem> =
        cases.values.map { TestCaseListItem(it.name, it.lastModifiedBy, it.lastModifiedDate) }

    @Synchronized
    fun getTestCase(query: GetTestCaseQuery): GetTestCaseResult = existing(query.name)

    @Synchronized
    fun createTestCase(command: CreateTestCaseCommand): GetTestCaseResult {
        // Names are unique. Create rejects an existing name, and update rejects an unknown one, so
        // neither takes the other's place.
        if (command.name in cases) throw StudioException(MessageCode.TEST_CASE_ALREADY_EXISTS, command.name)
        return save(command)
    }

    /** Replaces elements, arguments and delimiter of an existing test case. */
    @Synchronized
    fun updateTestCase(command: UpdateTestCaseCommand): UpdateTestCaseResult {
        // Called only for its not-found exception; save then replaces the whole case.
        existing(command.name)
        return save(command)
    }

    /** Deletes all [DeleteTestCasesCommand.names], or none when one of them is unknown. */
    @Synchronized
    fun deleteTestCases(command: DeleteTestCasesCommand): DeleteElementsResult {
        // All names are checked before any removal, so an unknown name leaves every case in place.
        // A repeated name is removed once but reported twice.
        command.names.forEach(::existing)
        command.names.forEach(cases::remove)
        return DeleteElementsResult(codes = command.names)
    }

    /** The XLSX of the given test case and element results, named after the case. */
    fun exportTestCase(command: ExportTestCaseCommand): ExportFileResult = ExportFileResult(
        command.testCase.name.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".xlsx",
        TestCaseXlsx.write(testCase(command.testCase), command.results),
    )

    /** The test case an exported XLSX holds; stores nothing. */
    fun convertTestCase(command: ConvertTestCaseCommand): ConvertTestCaseResult =
        runCatching { TestCaseXlsx.read(command.inputStream) }
            .getOrElse { throw StudioException(MessageCode.IMPORT_FILE_INVALID, "XLSX") }

    /**
     * Evaluates the elements once, or as often as [RunTestCaseCommand.repeat] says; an argument that does not
     * convert to its type fails the run.
     */
    fun runTestCase(command: RunTestCaseCommand): RunTestCaseResult {
        // Built once and shared by every element and iteration. A conversion failure escapes the
        // run instead of marking elements as ERROR.
        val ctx = command.arguments.associate { it.code to TypedValues.convert(it.code, it.value, it.argumentTypeCode) }
        // A repeat with neither count nor duration counts as no repeat: one pass, and no summary.
        val repeat = command.repeat?.takeIf { it.count != null || it.durationSeconds != null }
        val start = System.nanoTime()
        // The deadline is measured on the monotonic nanoTime clock.
        val until = repeat?.durationSeconds?.let { start + it * 1_000_000_000 }
        var iterations = 0
        var elements: List<ElementRunResult>
        // Always makes at least one pass. It stops at the count or the deadline, whichever comes
        // first, and only checks the deadline between passes. Only the last pass's element results
        // are kept.
        do {
            elements = command.elements.map { run(it, ctx, command) }
            iterations++
        } while (repeat != null && iterations < (repeat.count ?: Int.MAX_VALUE) && (until == null || System.nanoTime() < until))
        // Integer division truncates total time to whole milliseconds.
        val totalMs = (System.nanoTime() - start) / 1_000_000
        val results = elements.map { it.result }
        // ERROR outranks FAILED. Elements with only NO_EXPECTED, or none at all, give PASSED. The
        // average never divides by zero, because iterations is at least 1.
        return RunTestCaseResult(
            status = listOf(ResultType.ERROR, ResultType.FAILED).firstOrNull { it in results } ?: ResultType.PASSED,
            elements = elements,
            summary = results.groupingBy { it }.eachCount(),
            repeat = repeat?.let { RepeatSummary(iterations, totalMs, totalMs.toDouble() / iterations) },
        )
    }

    /**
     * Rendering runs inside runCatching too, so a failure there also counts as ERROR.
     */
    private fun run(element: TestCaseCommand.Element, ctx: Map<String, Any?>, command: RunTestCaseCommand): ElementRunResult {
        val start = System.nanoTime()
        val outcome = runCatching { render(evaluator.evaluate(element.type, element.code, command.profileCode, ctx), command.columnDelimiter) }
        // Fractional milliseconds, reported only when the profiler flag is set.
        val durationMs = (System.nanoTime() - start) / 1e6
        // A blank expectation counts as none, so that element gets NO_EXPECTED whatever it
        // returns.
        val expected = element.expectedResult?.ifBlank { null }
        val result = when {
            outcome.isFailure -> ResultType.ERROR
            expected == null -> ResultType.NO_EXPECTED
            same(expected, outcome.getOrThrow(), command.columnDelimiter.character) -> ResultType.PASSED
            else -> ResultType.FAILED
        }
        return ElementRunResult(
            element.code, element.type, result, expected, outcome.getOrNull(), outcome.exceptionOrNull()?.let(::message),
            durationMs.takeIf { command.profiler },
        )
    }

    /** The actual result as text: columns joined by the delimiter, collections and maps as JSON. */
    private fun render(value: Any?, delimiter: ColumnDelimiter): String = when (value) {
        // Null renders as empty text, so columns {a=1, b=null} with ';' render as "1;". Each
        // column is rendered recursively.
        null -> ""
        is ResultColumns -> value.values.values.joinToString(delimiter.character.toString()) { render(it, delimiter) }
        is Map<*, *>, is Collection<*> -> mapper.writeValueAsString(value)
        else -> DecisionTableMatching.plain(value)
    }

    /** Whether [actual] has the columns of [expected]: numbers compared numerically, the rest as trimmed text. */
    private fun same(expected: String, actual: String, delimiter: Char): Boolean {
        // For example, with ';' the expectation "1.50; x" matches the actual "1.5;x". The column
        // counts are equal, 1.50 and 1.5 compare equal as BigDecimal, and "x" equals "x" after
        // trimming.
        val want = expected.split(delimiter).map { it.trim() }
        val got = actual.split(delimiter).map { it.trim() }
        return want.size == got.size && want.zip(got).all { (a, b) ->
            val x = a.toBigDecimalOrNull()
            val y = b.toBigDecimalOrNull()
            if (x != null && y != null) x.compareTo(y) == 0 else a == b
        }
    }

    /**
     * BusinessValidationException comes first because it is itself a StudioException. Its messages
     * are rendered one by one in English and joined by "; ".
     */
    private fun message(error: Throwable): String = when (error) {
        is BusinessValidationException -> error.validationMessages().joinToString("; ") { messages.create(it.code, it.parameters, Locale.ENGLISH) }
        is StudioException -> messages.create(error.messageCode, error.parameters, Locale.ENGLISH)
        else -> error.message ?: error.javaClass.simpleName
    }

    private fun existing(name: String): TestCase = cases[name] ?: throw StudioException(MessageCode.TEST_CASE_NOT_FOUND, name)

    /**
     * Rejects an unknown argument type before anything is stored. Create and update both stamp the
     * current user and time.
     */
    private fun save(command: TestCaseCommand): TestCase {
        command.arguments.forEach { TypedValues.check(it.argumentTypeCode) }
        return testCase(command).copy(lastModifiedBy = workSessions.currentUser(), lastModifiedDate = LocalDateTime.now())
            .also { cases[it.name] = it }
    }

    /**
     * A missing expected result is stored as an empty ExpectedResult.
     */
    private fun testCase(command: TestCaseCommand) = TestCase(
        command.name,
        command.elements.map { TestCaseElement(it.code, it.type, ExpectedResult(it.expectedResult.orEmpty())) },
        command.arguments.map { TestCaseArgument(it.code, ArgumentTypeCode(it.argumentTypeCode), it.value, it.description) },
        command.columnDelimiter,
    )
}
