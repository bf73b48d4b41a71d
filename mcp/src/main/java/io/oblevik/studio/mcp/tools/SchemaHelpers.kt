package io.oblevik.studio.mcp.tools

/**
 * JSON Schema construction helpers shared by the MCP tool classes. Each helper returns a fragment
 * as `Map<String, Any>` so the resulting schema can be serialized directly without intermediate types.
 */
internal fun schema(
    vararg properties: Pair<String, Any>,
    required: List<String> = emptyList(),
): Map<String, Any> = mapOf(
    "type" to "object",
    "properties" to mapOf(*properties),
    "required" to required,
    "additionalProperties" to false,
)

/** JSON Schema string property. */
internal fun strProp(description: String): Map<String, Any> = mapOf("type" to "string", "description" to description)

/** JSON Schema boolean property. */
internal fun boolProp(description: String): Map<String, Any> = mapOf("type" to "boolean", "description" to description)

/**
 * JSON Schema property whose value may be a string OR an object -- used for nested params
 * structures where the AI can either pass a pre-serialized JSON string or the structured object form.
 */
internal fun strOrObjProp(description: String): Map<String, Any> = mapOf(
    "type" to listOf("string", "object"),
    "description" to description,
)

/**
 * JSON Schema array property with no constraint on its items, for arrays of heterogeneous
 * values the AI provides inline rather than JSON-encoded.
 */
internal fun anyArrProp(description: String): Map<String, Any> = mapOf("type" to "array", "description" to description)

/** JSON Schema array-of-objects property. */
internal fun arrProp(description: String) =
    mapOf("type" to "array", "description" to description, "items" to mapOf("type" to "object"))

/**
 * JSON Schema array-of-structured-objects property.
 *
 * Unlike `arrProp`, which emits `items: {"type": "object"}` with no properties, this declares the
 * item keys explicitly so clients validating tool arguments against the schema keep them.
 *
 * Use this helper at fields that carry typed structured data, NOT at opaque "any object" fields
 * where arbitrary nested shape is fine.
 */
internal fun objArrProp(
    description: String,
    vararg properties: Pair<String, Any>,
    required: List<String> = emptyList(),
): Map<String, Any> = mapOf(
    "type" to "array",
    "description" to description,
    "items" to schema(*properties, required = required),
)

/**
 * JSON Schema string-with-enum property -- restricts the value to one of the given options so
 * strict JSON Schema validators reject typos and the AI sees the legal values directly in the
 * tool documentation.
 */
internal fun enumProp(description: String, values: List<String>): Map<String, Any> = mapOf(
    "type" to "string",
    "description" to description,
    "enum" to values,
)

/** JSON Schema array-of-strings property. */
internal fun strArrProp(description: String) =
    mapOf("type" to "array", "description" to description, "items" to mapOf("type" to "string"))

/** JSON Schema integer property. */
internal fun intProp(description: String): Map<String, Any> = mapOf("type" to "integer", "description" to description)

/**
 * JSON Schema object property with explicitly declared nested keys.
 *
 * Declaring [properties] here lets strict MCP clients send every nested value to the server
 * instead of treating the field as a bare `{"type": "object"}`.
 *
 * [additionalPropertiesAllowed] defaults to false -- declare exactly the keys you intend the AI
 * to use so a misspelled key is rejected by client validation instead of silently passing
 * through. Pass true at a site that intentionally accepts free-form additional keys.
 */
internal fun objProp(
    description: String,
    vararg properties: Pair<String, Any>,
    additionalPropertiesAllowed: Boolean = false,
): Map<String, Any> = buildMap {
    // buildMap keeps insertion order, so the key order is type, description, properties, then
    // additionalProperties.
    put("type", "object")
    put("description", description)
    // Passing no properties yields an empty object here. If a key is passed twice, mapOf keeps the
    // last value.
    put("properties", mapOf(*properties))
    // When free-form keys are allowed, the key is left out instead of being set to true. JSON
    // Schema treats an absent additionalProperties as permitting any extra key, so the result is
    // the same.
    if (!additionalPropertiesAllowed) put("additionalProperties", false)
}
