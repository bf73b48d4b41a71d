package io.oblevik.studio.domain.context

/** When a runtime persists a context attribute into its GMO column; tools know only NO. */
enum class GmoPersistenceTriggerType { NO }

/** Attribute types that are values; any other attribute type names a context type. */
val SIMPLE_CONTEXT_TYPES = setOf("string", "integer", "number", "boolean", "date", "datetime", "localdate", "localdatetime")

/**
 * A type of the input data of one profile. Attributes typed with another context type nest it;
 * paths are walked from the profile's one [root] type.
 */
data class ContextType(
    val name: String,
    val description: String?,
    val gmoTableName: String?,
    val root: Boolean,
    val attributes: List<ContextTypeAttribute>,
)

/** [multiValue] (a list) is allowed only when [type] is a context type. */
data class ContextTypeAttribute(
    val name: String,
    val type: String,
    val multiValue: Boolean,
    val description: String?,
    val gmoPersistenceTriggerType: GmoPersistenceTriggerType,
    val gmoColumnName: String?,
)
