package io.oblevik.studio.app.externalrequest.`in`.adapter.mvc

import io.oblevik.studio.app.externalrequest.dto.RuntimeRestInvokerCommand
import io.oblevik.studio.app.test.`in`.adapter.mvc.ArgumentRequest
import io.oblevik.studio.app.test.`in`.adapter.mvc.ElementRequest
import jakarta.validation.Valid

/** The elements to call through the Runtime REST API, and the arguments that make up their context. */
data class RuntimeRestInvokerRequest(@field:Valid val elements: List<ElementRequest>, @field:Valid val arguments: List<ArgumentRequest>) {
    fun toCommand(profileCode: String?) = RuntimeRestInvokerCommand(
        elements.map { RuntimeRestInvokerCommand.Element(it.code, it.type, it.gitVersion) },
        arguments.map { RuntimeRestInvokerCommand.Argument(it.code, it.value) },
        profileCode,
    )
}
