/*
 * A message code with its parameters and severity; error builds an ERROR message, copying the
 * varargs into a new array.
 */
package io.oblevik.studio.app.validation

import io.oblevik.studio.app.errorhandling.MessageCode

class ValidationMessage(val code: MessageCode, val parameters: Array<Any?>, val severity: Severity) {
    enum class Severity { ERROR, WARNING, INFO }

    companion object {
        fun error(code: MessageCode, vararg parameters: Any?): ValidationMessage =
            ValidationMessage(code, arrayOf(*parameters), Severity.ERROR)
    }
}
