/*
 * Hands out random UUIDs through one shared call.
 */
package io.oblevik.studio.common.util

import java.util.UUID

object UuidProvider {
    fun get(): UUID = UUID.randomUUID()
}
