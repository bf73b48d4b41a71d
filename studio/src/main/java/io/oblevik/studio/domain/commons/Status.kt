/*
 * A work session starts OPEN and ends either PUBLISHED or REJECTED.
 */
package io.oblevik.studio.domain.commons

enum class Status { OPEN, PUBLISHED, REJECTED }
