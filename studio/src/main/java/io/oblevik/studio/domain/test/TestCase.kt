package io.oblevik.studio.domain.test

import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.test.vo.ArgumentTypeCode
import io.oblevik.studio.domain.test.vo.ColumnDelimiter
import io.oblevik.studio.domain.test.vo.ExpectedResult
import java.time.LocalDateTime

/**
 * A test case: the [elements] to evaluate, in order, against the context its typed [arguments] make.
 * Test cases belong to no profile and are known by their unique [name]; a converted file has no
 * last-modified data.
 */
data class TestCase(
    val name: String,
    val elements: List<TestCaseElement>,
    val arguments: List<TestCaseArgument>,
    val columnDelimiter: ColumnDelimiter,
    val lastModifiedBy: String? = null,
    val lastModifiedDate: LocalDateTime? = null,
)

data class TestCaseElement(val code: String, val type: ElementType, val expectedResult: ExpectedResult)

data class TestCaseArgument(val code: String, val type: ArgumentTypeCode, val value: String, val description: String?)
