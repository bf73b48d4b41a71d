/*
 * Marks each search hit with the field it was found in. There is one enum per kind of element, all
 * under one sealed interface, so an entry can hold any of them.
 */
package io.oblevik.studio.domain.search

/** The field of an element where a search hit lies. */
sealed interface SearchElement

enum class DecisionTableElement : SearchElement { CODE, NAME, DESCRIPTION, TAG, INPUT_LEVEL, OUTPUT_LEVEL }

/**
 * Hits inside a table's rows, as opposed to its definition.
 */
enum class DecisionTableMatrixElement : SearchElement { VALUE }

enum class FunctionElement : SearchElement { CODE, DESCRIPTION, TAG, ARGUMENT, BODY }

enum class FlowElement : SearchElement { CODE, DESCRIPTION, TAG, BODY }

enum class DomainElement : SearchElement { CODE, NAME, DESCRIPTION, ATTRIBUTE_VALUE }

enum class ContextElement : SearchElement { NAME, DESCRIPTION, ATTRIBUTE }
