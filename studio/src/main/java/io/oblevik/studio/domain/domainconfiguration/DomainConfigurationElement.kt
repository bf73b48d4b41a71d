package io.oblevik.studio.domain.domainconfiguration

import io.oblevik.studio.domain.hdomain.DomainValue

/**
 * One element of a profile's domain configuration, stored under its canonical [path]. [attributes]
 * holds the values of its type's attributes by code (an absent code has no value), [dynamicAttributes]
 * the extras of this element only.
 */
data class DomainConfigurationElement(
    val path: String,
    val code: String,
    val name: String,
    val description: String?,
    val tags: Set<String>,
    val attributes: Map<String, DomainValue>,
    val dynamicAttributes: List<DomainConfigurationElementDetails.DynamicAttribute>,
) {
    /** Every value the element holds, by attribute or dynamic-attribute code. */
    fun values(): List<Pair<String, DomainValue>> = attributes.toList() + dynamicAttributes.mapNotNull { d -> d.value?.let { d.code to it } }
}

/** An element as shown: one [attributes] entry per attribute of its type, with or without a value. */
data class DomainConfigurationElementDetails(
    val path: String,
    val code: String,
    val name: String,
    val description: String?,
    val typeCode: String,
    val tags: Set<String>,
    val attributes: List<Attribute>,
    val dynamicAttributes: List<DynamicAttribute>,
) {
    data class Attribute(val code: String, val name: String, val description: String?, val group: String?, val value: DomainValue?)

    /** [type] is the value's type name once it has a value. */
    data class DynamicAttribute(val code: String, val name: String, val description: String?, val type: String?, val value: DomainValue?)
}
