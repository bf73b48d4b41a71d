package io.oblevik.studio.app.domainconfiguration.`in`.port

import org.springframework.data.domain.Sort

data class GetDomainConfigurationTreeQuery(val profileCode: String)

/** [customOrder], [sortDir] and [sortField] are other clients' ordering options: attributes keep their type's order. */
data class GetDomainConfigurationElementDetailsQuery(
    val path: String,
    val profileCode: String,
    val customOrder: Boolean = false,
    val sortDir: Sort.Direction? = null,
    val sortField: String? = null,
)

/** The flags are other clients' options: reads always show the current state, deleted elements are gone. */
data class GetDomainConfigurationCollectionDetailsQuery(
    val path: String,
    val profileCode: String,
    val isCurrentVersion: Boolean = false,
    val includeDeletedFlag: Boolean? = null,
    val includeDeletedCollectionDetails: Boolean? = null,
)
