/*
 * Each test sends a failing tool call through toolError and reads the error code with errorCode,
 * either from the top-level "code" or from the first entry of "errors". The calls cover both
 * schema checks and failures raised while a tool runs.
 */
package io.oblevik.studio.mcp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The argument validator's rules and the error formatter's branches, as a client meets them. */
class McpErrorTest : McpTestSupport() {

    @Test
    fun `arguments are checked against the tool's schema before it runs`() {
        // "filtrCode" is one letter short of the real "filterCode", so the reply suggests the
        // close name, while "zzz" has no near match and gets a plain UNKNOWN_ARGUMENT.
        val suggested = toolError("oblevik_list_functions", mapOf("filtrCode" to "x"))["errors"][0]
        assertEquals("UNKNOWN_ARGUMENT_SUGGESTION", suggested["code"].asString())
        assertTrue(suggested["message"].asString().contains("'filterCode'"))
        assertEquals("UNKNOWN_ARGUMENT", toolError("oblevik_list_functions", mapOf("zzz" to 1)).errorCode())
        assertEquals("MUST_BE_NOT_NULL", toolError("oblevik_get_function").errorCode())
        assertEquals("MUST_BE_OF_TYPE", toolError("oblevik_get_function", mapOf("code" to 5)).errorCode())
        // "cobol" is not one of the function type constants, so the enum reader rejects it.
        val body = mapOf("code" to "err.enum", "body" to "1", "type" to "cobol")
        assertEquals("MUST_BE_ONE_OF", toolError("oblevik_create_function", body).errorCode())
    }

    @Test
    fun `studio, bean-validation and JSON errors are formatted with their codes`() {
        val notFound = toolError("oblevik_get_function", mapOf("code" to "err.none"))
        assertEquals("FUNCTION_NOT_FOUND", notFound["code"].asString())
        assertTrue(notFound["message"].asString().contains("err.none"))
        // A blank argument code passes the schema but fails bean validation, and the field path
        // points into the first argument.
        val blank = mapOf("code" to "err.blank", "body" to "1", "arguments" to listOf(mapOf("code" to " ", "type" to "INTEGER")))
        val violation = toolError("oblevik_create_function", blank)["errors"][0]
        assertEquals("MUST_BE_NOT_BLANK", violation["code"].asString())
        assertTrue(violation["field"].asString().startsWith("arguments[0]"))
        // "{bad" is not a readable flow body, so the flow tool rejects it.
        assertEquals("INVALID_BODY", toolError("oblevik_create_flow", mapOf("code" to "err.flow", "body" to "{bad")).errorCode())
    }
}
