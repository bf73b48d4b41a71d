package io.oblevik.studio.domain.function.vo

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.validation.ValidationMessage
import io.oblevik.studio.app.validation.ValidationResult

/** The language of a function body. */
enum class FunctionType { GROOVY, RHINO, PYTHON }

/** The type of a function argument; the class types name their class in `className`. */
enum class FunctionDataType {
    BOOLEAN, INTEGER, BIG_DECIMAL, DATE, LOCALDATE, LOCALDATETIME, STRING, OBJECT, SPECIFIED_CLASS, EXTERNAL_CLASS;

    val requiresClassName: Boolean get() = this == SPECIFIED_CLASS || this == EXTERNAL_CLASS

    companion object {
        /** The constant named [value], ignoring case; else MUST_BE_ONE_OF. */
        fun of(value: String): FunctionDataType = entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
            ?: throw BusinessValidationException(
                ValidationResult(listOf(ValidationMessage.error(MessageCode.MUST_BE_ONE_OF, "type", entries.joinToString()))),
            )
    }
}

data class FunctionCode(val code: String)

data class FunctionDescription(val description: String)
