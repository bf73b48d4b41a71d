package io.oblevik.studio.domain.hdomain

/** What a domain attribute value is: plain text, or the code of a rule element it points to. */
enum class DomainAttributeValueType { LITERAL, FUNCTION, PARAMETER, FLOW, UTIL_FUNCTION }

/** How a new or changed attribute default reaches the existing elements of its type. */
enum class DomainAttributeValueAction { SET_TO_ALL, NO_CHANGES, ADD_NEW_DEFAULT }

/**
 * A type of the domain definition of one profile: its [components] are the child collections of
 * its elements, its [attributes] the values they hold. Each profile has one [root] type.
 */
data class DomainType(
    val code: String,
    val name: String,
    val description: String?,
    val root: Boolean,
    val components: List<DomainComponent>,
    val attributes: List<DomainAttribute>,
)

/** A child collection of elements of type [typeCode]; [inTree] shows it in the configuration tree. */
data class DomainComponent(val code: String, val name: String, val typeCode: String, val inTree: Boolean)

data class DomainAttribute(
    val code: String,
    val name: String,
    val description: String?,
    val group: String?,
    val groupOrder: Int,
    val attributeOrder: Int,
    val defaultValue: DomainValue,
)

/** A value and what it is; an empty LITERAL means no value. */
data class DomainValue(val type: DomainAttributeValueType, val value: String)
