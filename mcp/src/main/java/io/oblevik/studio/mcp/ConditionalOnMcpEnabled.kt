package io.oblevik.studio.mcp

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty

/**
 * Custom condition — combines [ConditionalOnProperty] pinned to
 * `oblevik.studio.mcp.enabled=true`. Apply directly to a configuration
 * or component class to gate its instantiation on the property.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@ConditionalOnProperty(
    name = ["oblevik.studio.mcp.enabled"],
    havingValue = "true",
    matchIfMissing = false
)
/**
 * Only the exact value "true" enables it; a missing property keeps annotated classes out.
 */
annotation class ConditionalOnMcpEnabled
