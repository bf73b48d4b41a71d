package io.oblevik.studio.app.externalrequest.dto

import io.oblevik.studio.domain.commons.ElementType

/** The elements to call in [profileCode], and the context values to call them with. */
data class RuntimeRestInvokerCommand(val elements: List<Element>, val arguments: List<Argument>, val profileCode: String?) {
    /** [code] as stored (flows with `{FLOW}`); [gitVersion] selects a version, null the current one. */
    data class Element(val code: String, val type: ElementType, val gitVersion: String?)

    data class Argument(val code: String, val value: String?)
}
