/*
 * Kinds of stored element; work sessions key their changes and repositories by them.
 */
package io.oblevik.studio.domain.commons

enum class ElementType { DECISION_TABLE, FUNCTION, FLOW, DOMAIN }
