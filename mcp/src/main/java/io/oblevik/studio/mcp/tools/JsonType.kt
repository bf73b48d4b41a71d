package io.oblevik.studio.mcp.tools

/**
 * JSON Schema primitive type used when checking tool arguments against
 * an `inputSchema`.
 */
internal enum class JsonType(
    val jsonName: String,
) {
    STRING("string") {
        override fun matches(value: Any) = value is String
    },
    BOOLEAN("boolean") {
        override fun matches(value: Any) = value is Boolean
    },
    INTEGER("integer") {
        // A number with no fractional part, so 1.0 passes and 1.5 does not.
        override fun matches(value: Any) = value is Number && value.toDouble() % 1 == 0.0
    },
    NUMBER("number") {
        override fun matches(value: Any) = value is Number
    },
    ARRAY("array") {
        override fun matches(value: Any) = value is List<*>
    },
    OBJECT("object") {
        override fun matches(value: Any) = value is Map<*, *>
    },
    ;

    abstract fun matches(value: Any): Boolean

    companion object {
        /**
         * Unknown names such as "null" give null, and the schema readers drop them, so they add no
         * type constraint.
         */
        fun of(jsonName: String): JsonType? = entries.firstOrNull { it.jsonName == jsonName }
    }
}
