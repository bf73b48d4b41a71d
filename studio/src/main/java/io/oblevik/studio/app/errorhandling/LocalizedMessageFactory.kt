package io.oblevik.studio.app.errorhandling

import org.springframework.context.MessageSource
import org.springframework.context.NoSuchMessageException
import org.springframework.stereotype.Component
import java.util.Locale

/** Texts of [MessageCode]s from the `messages` bundle; a code without a text falls back to its name and parameters. */
@Component
class LocalizedMessageFactory(private val messageSource: MessageSource) {

    fun create(messageCode: MessageCode, parameters: Array<Any?>?, locale: Locale): String =
        try {
            messageSource.getMessage(messageCode.name, parameters, locale)
        } catch (e: NoSuchMessageException) {
            listOfNotNull(messageCode.name, parameters?.joinToString()?.ifEmpty { null }).joinToString(": ")
        }
}
