/*
 * Stand-in for the outside runtime class of the same name, which no registry serves: a small working
 * replacement written from its callers. Flow codes are stored with the `{FLOW}` prefix.
 */
package io.oblevik.runtime.flow

object FlowPrefix {
    const val PREFIX = "{FLOW}"

    /** Adds the prefix when it is missing. */
    fun withPrefix(code: String): String = if (code.startsWith(PREFIX)) code else PREFIX + code

    /** Removes one leading prefix, if present. */
    fun withoutPrefix(code: String): String = code.removePrefix(PREFIX)
}
