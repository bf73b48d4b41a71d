package io.oblevik.studio.mcp.tools

import io.oblevik.studio.app.errorhandling.MessageCode

/*
 * Typed readers of tool arguments. A JSON null counts as absent; a value of the wrong JSON kind is
 * rejected with MUST_BE_OF_TYPE, a missing required one with MUST_BE_NOT_NULL.
 */

/** Required string, returned unchanged (blank allowed). */
fun Map<String, *>.str(key: String): String =
    strOrNull(key) ?: throw argumentViolation(MessageCode.MUST_BE_NOT_NULL, key)

/** Optional string, returned unchanged (blank allowed). */
fun Map<String, *>.strOrNull(key: String): String? = when (val value = this[key]) {
    null -> null
    is String -> value
    else -> throw argumentViolation(MessageCode.MUST_BE_OF_TYPE, key, "string")
}

/** Optional list of strings; absent gives an empty list. */
fun Map<String, *>.strList(key: String): List<String> = anyList(key).mapNotNull { it?.toString() }

/** Optional list of any values; absent gives an empty list. */
fun Map<String, *>.anyList(key: String): List<Any?> = when (val value = this[key]) {
    null -> emptyList()
    is List<*> -> value
    else -> throw argumentViolation(MessageCode.MUST_BE_OF_TYPE, key, "array")
}

/** Optional JSON object. */
@Suppress("UNCHECKED_CAST")
fun Map<String, *>.mapOrNull(key: String): Map<String, Any?>? = when (val value = this[key]) {
    null -> null
    is Map<*, *> -> value as Map<String, Any?>
    else -> throw argumentViolation(MessageCode.MUST_BE_OF_TYPE, key, "object")
}

/** Optional list of JSON objects; absent gives an empty list, null items are skipped. */
@Suppress("UNCHECKED_CAST")
fun Map<String, *>.mapList(key: String): List<Map<String, Any?>> = anyList(key).mapNotNull {
    when (it) {
        null -> null
        is Map<*, *> -> it as Map<String, Any?>
        else -> throw argumentViolation(MessageCode.MUST_BE_OF_TYPE, key, "object")
    }
}

/** Optional integer; numbers are truncated, numeric strings parsed. */
fun Map<String, *>.intOrNull(key: String): Int? = longOrNull(key)?.toInt()

/** Optional long; numbers are truncated, numeric strings parsed. */
fun Map<String, *>.longOrNull(key: String): Long? = when (val value = this[key]) {
    null -> null
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: throw argumentViolation(MessageCode.MUST_BE_OF_TYPE, key, "integer")
    else -> throw argumentViolation(MessageCode.MUST_BE_OF_TYPE, key, "integer")
}

/** Required integer. */
fun Map<String, *>.int(key: String): Int = intOrNull(key) ?: throw argumentViolation(MessageCode.MUST_BE_NOT_NULL, key)

/** Optional boolean with a [default]; "true"/"false" strings are parsed. */
fun Map<String, *>.boolOr(key: String, default: Boolean): Boolean = when (val value = this[key]) {
    null -> default
    is Boolean -> value
    is String -> value.toBooleanStrictOrNull() ?: throw argumentViolation(MessageCode.MUST_BE_OF_TYPE, key, "boolean")
    else -> throw argumentViolation(MessageCode.MUST_BE_OF_TYPE, key, "boolean")
}

/** Optional enum constant, matched by name ignoring case; absent gives [default]. */
fun <E : Enum<E>> Map<String, *>.enumOr(key: String, default: E): E =
    strOrNull(key)?.let { enumConstant(default.declaringJavaClass.enumConstants, it, key) } ?: default

/** Required enum constant, matched by name ignoring case. */
inline fun <reified E : Enum<E>> Map<String, *>.enum(key: String): E = enumConstant(enumValues<E>(), str(key), key)

/** The constant of [values] named [name] (trimmed, ignoring case), else MUST_BE_ONE_OF for [key]. */
fun <E : Enum<E>> enumConstant(values: Array<E>, name: String, key: String): E =
    values.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
        ?: throw argumentViolation(MessageCode.MUST_BE_ONE_OF, key, values.joinToString { it.name })
