package io.oblevik.studio.app.hdomain.usecases

import io.oblevik.studio.app.common.dto.ImportReport
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.hdomain.dto.CreateDomainTypeCommand
import io.oblevik.studio.app.hdomain.dto.DeleteAllDomainTypesCommand
import io.oblevik.studio.app.hdomain.dto.DeleteAllDomainTypesResult
import io.oblevik.studio.app.hdomain.dto.DeleteDomainTypeCommand
import io.oblevik.studio.app.hdomain.dto.DeleteDomainTypeResult
import io.oblevik.studio.app.hdomain.dto.DomainDefinitionDto
import io.oblevik.studio.app.hdomain.dto.DomainDefinitionFile
import io.oblevik.studio.app.hdomain.dto.DomainTypeUpdated
import io.oblevik.studio.app.hdomain.dto.DomainTypesDeleted
import io.oblevik.studio.app.hdomain.dto.ExportDomainDefinitionQuery
import io.oblevik.studio.app.hdomain.dto.GetDomainDefinitionQuery
import io.oblevik.studio.app.hdomain.dto.ImportDomainDefinitionCommand
import io.oblevik.studio.app.hdomain.dto.UpdateDomainTypeCommand
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.hdomain.DomainType
import org.springframework.context.ApplicationEventPublisher
import org.springframework.core.io.ByteArrayResource
import org.springframework.stereotype.Service
import tools.jackson.core.JacksonException
import tools.jackson.databind.ObjectMapper

/** The export file of a domain definition. */
internal data class DomainDefinitionExport(val format: String, val profileCode: String, val domainTypes: List<DomainType>)

/**
 * The domain definition (types with components and attributes) of every profile, in memory. Changes
 * apply at once, outside work sessions.
 */
@Service
class DomainFacade(private val mapper: ObjectMapper, private val workSessions: WorkSessionStore, private val events: ApplicationEventPublisher) {
    private val types = mutableMapOf<String, MutableMap<String, DomainType>>()

    private fun of(profileCode: String) = types.getOrPut(profileCode) { mutableMapOf() }

    /** The types of the profile, root first, then by code. */
    @Synchronized
    fun getDomainDefinition(query: GetDomainDefinitionQuery) =
        DomainDefinitionDto(query.profileCode, of(query.profileCode).values.sortedWith(compareBy({ !it.root }, { it.code })))

    @Synchronized
    fun createDomainType(command: CreateDomainTypeCommand): DomainType = store(command.profileCode, command.type)

    /** Replaces the type, then announces it (outside the lock) so the attribute defaults reach the elements and dropped components go. */
    fun updateDomainType(command: UpdateDomainTypeCommand): DomainType {
        val (stored, updated) = synchronized(this) {
            val stored = of(command.profileCode)[command.type.code] ?: throw StudioException(MessageCode.DOMAIN_TYPE_NOT_FOUND, command.type.code)
            stored to store(command.profileCode, command.type.copy(root = stored.root))
        }
        events.publishEvent(DomainTypeUpdated(command.profileCode, stored, updated, command.actions))
        events.publishEvent(DomainTypesDeleted(command.profileCode))
        return updated
    }

    /** Deletes the type and every component, in any type, that holds it, then announces it (outside the lock). */
    fun deleteDomainType(command: DeleteDomainTypeCommand): DeleteDomainTypeResult = synchronized(this) {
        val profileTypes = of(command.profileCode)
        val type = profileTypes[command.code] ?: throw StudioException(MessageCode.DOMAIN_TYPE_NOT_FOUND, command.code)
        if (type.root) throw StudioException(MessageCode.DOMAIN_ROOT_TYPE_NOT_DELETABLE, command.code)
        DeleteDomainTypeResult(command.profileCode, command.code, remove(profileTypes, setOf(command.code)))
    }.also { events.publishEvent(DomainTypesDeleted(command.profileCode)) }

    /** Deletes every type but the root, which is left with no components and no attributes, then announces it. */
    fun deleteAllDomainTypes(command: DeleteAllDomainTypesCommand): DeleteAllDomainTypesResult = synchronized(this) {
        val profileTypes = of(command.profileCode)
        val deleted = profileTypes.values.filterNot { it.root }.map { it.code }.sorted()
        deleted.forEach { profileTypes.remove(it) }
        profileTypes.replaceAll { _, root -> root.copy(components = emptyList(), attributes = emptyList()) }
        DeleteAllDomainTypesResult(command.profileCode, deleted)
    }.also { events.publishEvent(DomainTypesDeleted(command.profileCode)) }

    fun exportDomainDefinition(query: ExportDomainDefinitionQuery): DomainDefinitionFile {
        val definition = getDomainDefinition(GetDomainDefinitionQuery(query.profileCode))
        val export = DomainDefinitionExport(FORMAT, definition.profileCode, definition.domainTypes)
        return DomainDefinitionFile("domain-definition-${query.profileCode}.json", ByteArrayResource(mapper.writeValueAsBytes(export)))
    }

    /**
     * Creates or replaces each type of the file (its root onto the profile's root); with removeUnused,
     * deletes the other types as [deleteDomainType] does. Checks the whole file before changing anything.
     */
    fun importDomainDefinition(command: ImportDomainDefinitionCommand): ImportReport = synchronized(this) {
        val file = command.inputStream.use { stream ->
            if (workSessions.openSession() != null) throw StudioException(MessageCode.WORK_SESSION_OPEN)
            try {
                mapper.readValue(stream, DomainDefinitionExport::class.java)
            } catch (e: JacksonException) {
                null
            }
        }?.takeIf { it.format == FORMAT } ?: throw StudioException(MessageCode.IMPORT_FILE_INVALID, "domain definition")
        val profileTypes = of(command.profileCode)
        val imported = file.domainTypes.map { it.copy(root = profileTypes[it.code]?.root ?: false) }
        val removed = if (!command.removeUnused) emptySet() else profileTypes.values.filter { !it.root && imported.none { i -> i.code == it.code } }.map { it.code }.toSet()
        val known = profileTypes.keys - removed + imported.map { it.code }
        imported.forEach { check(it, known) }
        val items = imported.map {
            val created = profileTypes.put(it.code, sorted(it)) == null
            ImportReport.Item(it.code, ImportReport.ReportStatus.INFO, if (created) "created" else "updated")
        }
        remove(profileTypes, removed)
        ImportReport.of(items + removed.map { ImportReport.Item(it, ImportReport.ReportStatus.INFO, "removed") })
    }.also { events.publishEvent(DomainTypesDeleted(command.profileCode)) }

    /** Gives a new profile its root type. */
    @Synchronized
    fun createRootType(profileCode: String) {
        of(profileCode)[ROOT] = DomainType(ROOT, "Root", null, true, emptyList(), emptyList())
    }

    /** Forgets every type of the profile; returns how many there were. */
    @Synchronized
    fun removeProfile(profileCode: String): Int = types.remove(profileCode)?.size ?: 0

    private fun store(profileCode: String, type: DomainType): DomainType {
        check(type, of(profileCode).keys)
        return sorted(type).also { of(profileCode)[it.code] = it }
    }

    /** Every component must name a type of the profile, or its own type. */
    private fun check(type: DomainType, known: Set<String>) {
        type.components.firstOrNull { it.typeCode != type.code && it.typeCode !in known }
            ?.let { throw StudioException(MessageCode.DOMAIN_TYPE_NOT_FOUND, it.typeCode) }
    }

    private fun sorted(type: DomainType) = type.copy(attributes = type.attributes.sortedWith(compareBy({ it.groupOrder }, { it.attributeOrder })))

    /** Removes the [codes] and the components holding them; returns those components as `TYPE.COMPONENT`. */
    private fun remove(profileTypes: MutableMap<String, DomainType>, codes: Set<String>): List<String> {
        codes.forEach { profileTypes.remove(it) }
        val removed = mutableListOf<String>()
        profileTypes.replaceAll { _, type ->
            val (gone, kept) = type.components.partition { it.typeCode in codes }
            removed += gone.map { "${type.code}.${it.code}" }
            type.copy(components = kept)
        }
        return removed
    }

    private companion object {
        const val ROOT = "ROOT"
        const val FORMAT = "oblevik-domain-definition"
    }
}
