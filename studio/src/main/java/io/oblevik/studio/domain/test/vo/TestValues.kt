package io.oblevik.studio.domain.test.vo

import jakarta.validation.constraints.Max
import jakarta.validation.constraints.Min

/** Separates the columns of an expected or actual result, e.g. `0.05|PLN` for a table with two outputs. */
enum class ColumnDelimiter(val character: Char) { VERTICAL_BAR('|'), COMMA(',') }

/** The outcome of one element of a test run; NO_EXPECTED when the element has no expectation. */
enum class ResultType { PASSED, FAILED, ERROR, NO_EXPECTED }

/** Repeat a run [count] times or for [durationSeconds], whichever ends first when both are set. */
data class RepeatConfiguration(
    @field:Min(1) val count: Int?,
    @field:Min(1) @field:Max(600) val durationSeconds: Long?,
)

/** The expected result of an element; `""` when there is none. Written as its plain string. */
@JvmInline
value class ExpectedResult(val value: String)

/** The type code of a test argument, such as `integer` (see [io.oblevik.studio.domain.test.TypedValues]). */
@JvmInline
value class ArgumentTypeCode(val value: String) {
    fun unwrap(): String = value
}
