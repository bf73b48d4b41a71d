package io.oblevik.studio.domain.test

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.validation.ValidationMessage
import io.oblevik.studio.app.validation.ValidationResult
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime

/** The outputs of a decision-table row or the returned variables of a flow, in order, by code. */
data class ResultColumns(val values: Map<String, Any?>)

/** The data types of test arguments and flow values by their code (any case), and the conversion of a value to one. */
object TypedValues {
    val TYPES = listOf("string", "integer", "number", "big_decimal", "boolean", "date", "datetime", "localdate", "localdatetime", "object")

    /** Fails with MUST_BE_ONE_OF unless [type] is one of [TYPES]. */
    fun check(type: String) {
        if (type.lowercase() !in TYPES) fail(MessageCode.MUST_BE_ONE_OF, "type", TYPES.joinToString())
    }

    /**
     * [value] as [type]: text as is, `object` unchanged, any other type from the value's text (a blank one is
     * null); a single result column as its value. A value that does not convert fails with
     * TEST_VALUE_NOT_CONVERTIBLE naming [name].
     */
    fun convert(name: String, value: Any?, type: String): Any? {
        check(type)
        if (value is ResultColumns && value.values.size == 1 && type.lowercase() != "object") return convert(name, value.values.values.single(), type)
        val text = value?.toString()?.trim()
        return when (type.lowercase()) {
            "object" -> value
            "string" -> value?.toString()
            else -> if (text.isNullOrEmpty()) null else runCatching { typed(value, text, type.lowercase()) }
                .getOrElse { fail(MessageCode.TEST_VALUE_NOT_CONVERTIBLE, name, text, type) }
        }
    }

    private fun typed(value: Any, text: String, type: String): Any = when (type) {
        "integer" -> BigDecimal(text).longValueExact()
        "number", "big_decimal" -> value as? BigDecimal ?: BigDecimal(text)
        "boolean" -> text.lowercase().toBooleanStrict()
        "date", "localdate" -> value as? LocalDate ?: LocalDate.parse(text)
        else -> value as? LocalDateTime ?: LocalDateTime.parse(text)
    }

    private fun fail(code: MessageCode, vararg parameters: Any?): Nothing =
        throw BusinessValidationException(ValidationResult(listOf(ValidationMessage.error(code, *parameters))))
}
