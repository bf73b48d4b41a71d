package io.oblevik.studio.app.test.usecases

import io.oblevik.studio.app.test.dto.ElementOutcome
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.test.TestCase
import io.oblevik.studio.domain.test.TestCaseArgument
import io.oblevik.studio.domain.test.TestCaseElement
import io.oblevik.studio.domain.test.vo.ArgumentTypeCode
import io.oblevik.studio.domain.test.vo.ColumnDelimiter
import io.oblevik.studio.domain.test.vo.ExpectedResult
import org.dhatim.fastexcel.Workbook
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.dhatim.fastexcel.reader.Row
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * The XLSX form of a test case: sheet "Test case" holds the name and the column delimiter, "Arguments"
 * (code, type, value, description) and "Elements" (code, type, expected result, result, output) a
 * header row and one row each.
 */
object TestCaseXlsx {
    private const val CASE = "Test case"
    private const val ARGUMENTS = "Arguments"
    private const val ELEMENTS = "Elements"

    fun write(testCase: TestCase, results: List<ElementOutcome>): ByteArray {
        val out = ByteArrayOutputStream()
        val workbook = Workbook(out, "OblevikStudio", "1.0")
        fun sheet(name: String, rows: List<List<String?>>) = workbook.newWorksheet(name).apply {
            rows.forEachIndexed { r, row -> row.forEachIndexed { c, value -> if (value != null) value(r, c, value) } }
        }
        sheet(CASE, listOf(listOf("name", testCase.name), listOf("columnDelimiter", testCase.columnDelimiter.name)))
        sheet(ARGUMENTS, listOf(listOf("code", "type", "value", "description")) +
            testCase.arguments.map { listOf(it.code, it.type.unwrap(), it.value, it.description) })
        sheet(ELEMENTS, listOf(listOf("code", "type", "expectedResult", "result", "output")) + testCase.elements.map { e ->
            val result = results.find { it.code == e.code }
            listOf(e.code, e.type.name, e.expectedResult.value, result?.result?.name, result?.output)
        })
        workbook.finish()
        return out.toByteArray()
    }

    /** The test case in [input]; fails (the caller reports the file invalid) when it is not such a workbook. */
    fun read(input: InputStream): TestCase = ReadableWorkbook(input).use { workbook ->
        fun rows(name: String) = workbook.findSheet(name).orElseThrow().read()
        fun Row.text(i: Int): String? = getOptionalCell(i).map { it.text }.orElse(null)?.ifEmpty { null }
        val case = rows(CASE).associate { it.text(0) to it.text(1) }
        TestCase(
            name = case["name"]!!,
            elements = rows(ELEMENTS).drop(1).map {
                TestCaseElement(it.text(0)!!, ElementType.valueOf(it.text(1)!!), ExpectedResult(it.text(2).orEmpty()))
            },
            arguments = rows(ARGUMENTS).drop(1).map {
                TestCaseArgument(it.text(0)!!, ArgumentTypeCode(it.text(1)!!), it.text(2).orEmpty(), it.text(3))
            },
            columnDelimiter = ColumnDelimiter.valueOf(case["columnDelimiter"]!!),
        )
    }
}
