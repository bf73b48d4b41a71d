package io.oblevik.studio.mcp.tools

import jakarta.validation.ConstraintViolationException
import jakarta.validation.Validator

/**
 * Bean-Validation gate for MCP request DTOs.
 * Violations are raised as `ConstraintViolationException`.
 */
class McpRequestValidator(
    private val validator: Validator,
) {
    /**
     * Returns the same instance so calls can validate inline. Every collected violation is
     * reported in one exception.
     */
    fun <T : Any> validate(request: T): T {
        val violations = validator.validate(request)
        if (violations.isNotEmpty()) {
            throw ConstraintViolationException(violations)
        }
        return request
    }
}
