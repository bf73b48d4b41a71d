package io.oblevik.studio.app.exception

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.common.util.UuidProvider
import java.time.ZonedDateTime
import java.util.UUID

/** An error reported to the client by its [messageCode] and the [parameters] of its text. */
open class StudioException(
    val messageCode: MessageCode,
    val parameters: Array<Any?>? = null,
    cause: Throwable? = null,
) : RuntimeException("$messageCode ${parameters?.joinToString().orEmpty()}".trim(), cause) {
    val errorId: UUID = UuidProvider.get()
    val timestamp: ZonedDateTime = ZonedDateTime.now()

    constructor(messageCode: MessageCode, vararg parameters: Any?) : this(messageCode, arrayOf(*parameters))
}
