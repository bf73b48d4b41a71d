/*
 * Gives each receiver-form argument reader a form that takes the argument map as its first
 * parameter, and these forms call the receiver form on that map. Reading rules, such as null
 * counting as absent and the error codes for a wrong kind, come from the receiver forms. The
 * remaining helpers delegate in the same way: validateProfileCode goes from the receiver form to
 * the two-argument form, writeDeleteResult and usagesOf go to the receiver forms on ObjectMapper
 * and SearchFacade, and schema turns a map into pairs.
 */
package io.oblevik.studio.mcp.tools

import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.domain.search.SearchTargetType
import tools.jackson.databind.ObjectMapper

/*
 * The first-argument forms of the argument readers, and the other call forms of shared helpers. They
 * live apart from the receiver forms because both compile to the same JVM signature.
 */

fun str(arguments: Map<String, *>, key: String): String = arguments.str(key)

fun strOrNull(arguments: Map<String, *>, key: String): String? = arguments.strOrNull(key)

fun strList(arguments: Map<String, *>, key: String): List<String> = arguments.strList(key)

fun anyList(arguments: Map<String, *>, key: String): List<Any?> = arguments.anyList(key)

fun mapOrNull(arguments: Map<String, *>, key: String): Map<String, Any?>? = arguments.mapOrNull(key)

fun mapList(arguments: Map<String, *>, key: String): List<Map<String, Any?>> = arguments.mapList(key)

fun intOrNull(arguments: Map<String, *>, key: String): Int? = arguments.intOrNull(key)

fun int(arguments: Map<String, *>, key: String): Int = arguments.int(key)

fun boolOr(arguments: Map<String, *>, key: String, default: Boolean): Boolean = arguments.boolOr(key, default)

fun notBlank(arguments: Map<String, *>, key: String): String = arguments.notBlank(key)

fun nullOrNotBlank(arguments: Map<String, *>, key: String): String? = arguments.nullOrNotBlank(key)

fun String?.validateProfileCode(getProfilesPort: GetProfilesPort) = validateProfileCode(this, getProfilesPort)

internal fun writeDeleteResult(mapper: ObjectMapper, result: Any?, domainSearched: Boolean): String =
    mapper.writeDeleteResult(result, domainSearched)

internal fun usagesOf(searchFacade: SearchFacade, code: String, profileCode: String?, targetType: SearchTargetType) =
    searchFacade.usagesOf(code, profileCode, targetType)

/**
 * The entries become pairs in the map's iteration order and are spread into the vararg overload.
 * required must be passed by name here because it follows a vararg parameter.
 */
internal fun schema(properties: Map<String, Any>, required: List<String> = emptyList()) =
    schema(*properties.toList().toTypedArray(), required = required)
