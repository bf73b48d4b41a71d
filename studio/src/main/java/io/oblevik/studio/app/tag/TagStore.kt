package io.oblevik.studio.app.tag

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentSkipListSet

/** The known tags: those of the setting `oblevik.studio.tags`, and those a snapshot import brings. */
@Component
class TagStore(@Value("\${oblevik.studio.tags:}") configured: List<String>) {
    private val tags = ConcurrentSkipListSet(configured.filter { it.isNotBlank() })

    fun all(): Set<String> = tags.toSortedSet()

    fun add(tags: Collection<String>) {
        this.tags.addAll(tags)
    }

    /** Fails with TAG_NOT_FOUND on the first unknown tag. */
    fun check(tags: Collection<String>?) {
        tags?.firstOrNull { it !in this.tags }?.let { throw StudioException(MessageCode.TAG_NOT_FOUND, it) }
    }
}
