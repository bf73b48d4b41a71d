package io.oblevik.studio.mcp.tools

import io.oblevik.studio.app.errorhandling.MessageCode

import org.apache.commons.text.similarity.JaroWinklerSimilarity

/**
 * Validates `tools/call` arguments against the tool's `inputSchema`.
 *
 * Scope is limited to what `inputSchema` can express: required members,
 * member/value types and enum constraints. `additionalProperties: false`
 * makes unknown argument names violations, with a suggestion appended for
 * near-matching names.
 *
 * Violation paths are dot/bracket-joined from the schema root, e.g.
 * `filter.attribute`. A schema that does not declare object `properties`
 * imposes no member requirements.
 */

private const val MIN_SUGGESTION_SIMILARITY = 0.85

private val SIMILARITY = JaroWinklerSimilarity()

fun validateArguments(
    inputSchema: Map<String, Any?>,
    arguments: Map<String, Any?>,
) {
    validateObject(inputSchema, arguments, path = "")
}

private fun validateObject(
    schema: Map<String, Any?>,
    value: Map<String, Any?>,
    path: String,
) {
    val properties = properties(schema)
    // Unknown names are checked before required ones, so a misspelled required member reports the
    // unknown name with a suggestion, not a missing value.
    if (rejectsUnknownProperties(schema)) value.keys.forEach { name ->
        if (!properties.containsKey(name)) {
            throw unknownArgumentViolation(name, child(path, name), properties.keys)
        }
    }
    required(schema).forEach { name ->
        if (value[name] == null) {
            throw argumentViolation(MessageCode.MUST_BE_NOT_NULL, child(path, name))
        }
    }
    properties.forEach { (name, propertySchema) ->
        value[name]?.let { validateValue(propertySchema, it, child(path, name)) }
    }
}

private fun unknownArgumentViolation(
    unknownName: String,
    path: String,
    knownNames: Collection<String>,
): Throwable {
    // The comparison is case-insensitive, and only the best score of at least 0.85 is suggested.
    // On a tie, the first known name wins. With no declared properties, there is never a
    // suggestion.
    val suggestion =
        knownNames
            .map { it to SIMILARITY.apply(unknownName.lowercase(), it.lowercase()) }
            .filter { (_, similarity) -> similarity >= MIN_SUGGESTION_SIMILARITY }
            .maxByOrNull { (_, similarity) -> similarity }
            ?.first
    return if (suggestion != null) {
        argumentViolation(MessageCode.UNKNOWN_ARGUMENT_SUGGESTION, path, suggestion)
    } else {
        argumentViolation(MessageCode.UNKNOWN_ARGUMENT, path)
    }
}

private fun validateValue(
    schema: Map<String, Any?>,
    value: Any,
    path: String,
) {
    val types = types(schema)
    // An empty list, from no `type` or only unrecognised names, skips the type check.
    if (types.isNotEmpty() && types.none { it.matches(value) }) {
        throw argumentViolation(MessageCode.MUST_BE_OF_TYPE, path, types.joinToString("/") { it.jsonName })
    }
    val allowed = allowedValues(schema)
    // Enum values match case-insensitively and constrain only String values; numbers and booleans
    // skip this check.
    if (allowed != null && value is String && allowed.none { it.equals(value, ignoreCase = true) }) {
        throw argumentViolation(MessageCode.MUST_BE_ONE_OF, path, allowed.joinToString())
    }
    when (value) {
        // Nested objects and arrays are checked against this same schema.
        is Map<*, *> -> validateObject(schema, value.arguments(), path)

        is List<*> -> validateItems(schema, value, path)

        else -> {}
    }
}

/** Validates each array element against the shared `items` schema. Without an `items` schema elements are not checked. */
private fun validateItems(
    schema: Map<String, Any?>,
    value: List<Any?>,
    path: String,
) {
    val items = map(schema, "items") ?: return
    // Null elements are skipped, and paths gain an index, e.g. `filter.values[2]`.
    value.forEachIndexed { index, element ->
        element?.let { validateValue(items, it, "$path[$index]") }
    }
}

private fun child(
    parent: String,
    name: String,
) = if (parent.isEmpty()) name else "$parent.$name"

@Suppress("UNCHECKED_CAST")
private fun required(schema: Map<String, Any?>): List<String> = schema["required"] as? List<String> ?: emptyList()

@Suppress("UNCHECKED_CAST")
private fun properties(schema: Map<String, Any?>): Map<String, Map<String, Any?>> =
    schema["properties"] as? Map<String, Map<String, Any?>> ?: emptyMap()

private fun rejectsUnknownProperties(schema: Map<String, Any?>): Boolean = schema["additionalProperties"] == false

@Suppress("UNCHECKED_CAST")
private fun map(
    schema: Map<String, Any?>,
    key: String,
): Map<String, Any?>? = schema[key] as? Map<String, Any?>

@Suppress("UNCHECKED_CAST")
private fun allowedValues(schema: Map<String, Any?>): List<String>? = schema["enum"] as? List<String>

/** Declared JSON Schema types: a `"type": "integer"` or a `["string", "number"]` union. */
private fun types(schema: Map<String, Any?>): List<JsonType> =
    when (val declared = schema["type"]) {
        is String -> listOfNotNull(JsonType.of(declared))
        is List<*> -> declared.mapNotNull { JsonType.of(it.toString()) }
        else -> emptyList()
    }

/**
 * Unchecked: non-String keys are not detected here.
 */
@Suppress("UNCHECKED_CAST")
private fun Map<*, *>.arguments(): Map<String, Any?> = this as Map<String, Any?>
