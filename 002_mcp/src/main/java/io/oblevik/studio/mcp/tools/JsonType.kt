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
        // Any Number passes, so 1.5 is accepted as an integer; this is the same check as NUMBER.
        override fun matches(value: Any) = value is Number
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
