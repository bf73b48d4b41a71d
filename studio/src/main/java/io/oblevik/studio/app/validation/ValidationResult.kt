/*
 * Holds the validation messages that BusinessValidationException carries.
 */
package io.oblevik.studio.app.validation

data class ValidationResult(val messages: List<ValidationMessage>)
