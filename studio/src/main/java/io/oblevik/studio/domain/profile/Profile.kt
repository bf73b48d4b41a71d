package io.oblevik.studio.domain.profile

/** A profile groups the elements of one business line; its [code] is case-sensitive. */
data class Profile(val code: String, val description: String?, val defaultTag: DefaultTag?)

/** A tag a profile adds to its new elements and filters its lists by, as its flags say. */
data class DefaultTag(
    val value: String,
    val addAutomaticallyToNewDecisionTables: Boolean,
    val addAutomaticallyToNewFunctions: Boolean,
    val addAutomaticallyToNewFlows: Boolean,
    val useToFilterDecisionTables: Boolean,
    val useToFilterFunctions: Boolean,
    val useToFilterFlows: Boolean,
)
