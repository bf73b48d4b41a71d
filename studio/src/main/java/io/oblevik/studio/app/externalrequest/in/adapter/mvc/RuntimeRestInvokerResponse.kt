package io.oblevik.studio.app.externalrequest.`in`.adapter.mvc

import io.oblevik.studio.domain.commons.ElementType

/** The body a client POSTs to the Oblevik Runtime REST API to execute [elements] with [context] (and function [arguments]). */
data class RuntimeRestInvokerResponse(
    val profileCode: String?,
    val elements: List<ElementCall>,
    val context: ExecutionContext = ExecutionContext(emptyList()),
    val arguments: List<Map<String, Any?>>? = null,
) {
    data class ElementCall(val code: String, val type: ElementType, val gitVersion: String?)

    data class ExecutionContext(val properties: List<ContextProperty>)

    /** A context value: a simple [value], or nested [properties]. */
    data class ContextProperty(val code: String, val value: String? = null, val properties: List<ContextProperty>? = null) {
        companion object {
            fun simpleValue(code: String, value: String?) = ContextProperty(code, value)
        }
    }
}
