/*
 * Keeps every profile's context types in an in-memory map, keyed first by profile code and then by
 * type name; each mutating method is synchronized on the facade. Create, update and import call
 * `check` before they touch the map, so a refused call leaves the types as they were. The root
 * type is made only by `createRootType`, keeps its flag through update and import, and is never
 * removed by delete or clear. Export writes the sorted list as a `ContextExport`, which import
 * reads back.
 */
package io.oblevik.studio.app.context.usecases

import io.oblevik.studio.app.common.dto.ExportFileResult
import io.oblevik.studio.app.common.dto.ImportReport
import io.oblevik.studio.app.context.dto.ClearContextQuery
import io.oblevik.studio.app.context.dto.ClearContextResult
import io.oblevik.studio.app.context.dto.ContextTypePath
import io.oblevik.studio.app.context.dto.CreateContextTypeCommand
import io.oblevik.studio.app.context.dto.DeleteContextTypeCommand
import io.oblevik.studio.app.context.dto.DeleteContextTypeResult
import io.oblevik.studio.app.context.dto.ExportContextCommand
import io.oblevik.studio.app.context.dto.GetContextTypeListQuery
import io.oblevik.studio.app.context.dto.GetContextTypePathsQuery
import io.oblevik.studio.app.context.dto.ImportContextCommand
import io.oblevik.studio.app.context.dto.UpdateContextTypeCommand
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.domain.context.ContextType
import io.oblevik.studio.domain.context.SIMPLE_CONTEXT_TYPES
import org.springframework.stereotype.Service
import tools.jackson.core.JacksonException
import tools.jackson.databind.ObjectMapper

/** The export file of a profile's context. */
internal data class ContextExport(val format: String, val profileCode: String, val contextTypes: List<ContextType>)

/** The context types of every profile, in memory. Changes apply at once, outside work sessions. */
@Service
class ContextFacade(private val mapper: ObjectMapper) {
    /**
     * Each inner key must equal its type's name; update keeps this by removing the old key before
     * putting the new one.
     */
    private val types = mutableMapOf<String, MutableMap<String, ContextType>>()

    /**
     * `getOrPut` adds an empty map for any profile code it is asked about, so even a read leaves
     * an entry behind.
     */
    private fun of(profileCode: String) = types.getOrPut(profileCode) { mutableMapOf() }

    /** Root first, then by name. */
    @Synchronized
    fun getContextTypeList(query: GetContextTypeListQuery): List<ContextType> =
        of(query.profileCode).values.sortedWith(compareBy({ !it.root }, { it.name }))

    /** Every attribute reachable from the root type, depth first; a type already on the way is not entered again. */
    @Synchronized
    fun getContextTypePaths(query: GetContextTypePathsQuery): List<ContextTypePath> {
        val profileTypes = of(query.profileCode)
        // Example: Root.car of type Car and Car.owner of type Person give the paths `car` and
        // `car.owner`. If Person had an attribute of type Car, that path would be listed but Car,
        // already on the way, would not be entered again.
        fun walk(type: ContextType, prefix: String, way: Set<String>): List<ContextTypePath> = type.attributes.flatMap { attribute ->
            val path = ContextTypePath(prefix + attribute.name, attribute.type, attribute.multiValue)
            // A simple attribute type names no profile type, so the lookup gives null and nothing
            // nested is added.
            val nested = profileTypes[attribute.type]?.takeIf { it.name !in way }
            listOf(path) + nested?.let { walk(it, path.path + ".", way + it.name) }.orEmpty()
        }
        // A profile without a root type gives an empty list.
        return profileTypes.values.find { it.root }?.let { walk(it, "", setOf(it.name)) }.orEmpty()
    }

    @Synchronized
    fun createContextType(command: CreateContextTypeCommand): ContextType {
        val profileTypes = of(command.profileCode)
        val type = command.type
        if (type.name in profileTypes) throw StudioException(MessageCode.CONTEXT_TYPE_ALREADY_EXISTS, type.name)
        // The new type's own name counts as known, so it may refer to itself.
        check(type, profileTypes.keys + type.name)
        profileTypes[type.name] = type
        return type
    }

    /** Replaces the type; a rename also renames the attribute types that named it. */
    @Synchronized
    fun updateContextType(command: UpdateContextTypeCommand): ContextType {
        val profileTypes = of(command.profileCode)
        val current = profileTypes[command.currentName] ?: throw StudioException(MessageCode.CONTEXT_TYPE_NOT_FOUND, command.currentName)
        // The root flag comes from the stored type, so an update can neither make nor unmake the
        // root.
        val type = command.type.copy(root = current.root)
        // Keeping the same name is allowed; renaming onto another existing name is refused.
        if (type.name != current.name && type.name in profileTypes) throw StudioException(MessageCode.CONTEXT_TYPE_ALREADY_EXISTS, type.name)
        // Attribute types are checked against the names the profile will have after the change.
        check(type, profileTypes.keys - current.name + type.name)
        profileTypes.remove(current.name)
        profileTypes[type.name] = type
        // Runs over every type, including the new one. For example, renaming Car to Vehicle turns
        // Root.car's type from Car into Vehicle.
        profileTypes.replaceAll { _, other ->
            other.copy(attributes = other.attributes.map { if (it.type == current.name) it.copy(type = type.name) else it })
        }
        // The type is read back after the rename pass, which may have changed its own attributes.
        return profileTypes.getValue(type.name)
    }

    /** Refused for the root and for a type another type's attribute uses. */
    @Synchronized
    fun deleteContextType(command: DeleteContextTypeCommand): DeleteContextTypeResult {
        val profileTypes = of(command.profileCode)
        val type = profileTypes[command.name] ?: throw StudioException(MessageCode.CONTEXT_TYPE_NOT_FOUND, command.name)
        if (type.root) throw StudioException(MessageCode.CONTEXT_ROOT_TYPE_NOT_DELETABLE, type.name)
        // The type's own attributes are skipped, so a type that only refers to itself can still be
        // deleted; each user is named as `Type.attribute`.
        val users = profileTypes.values.filter { it.name != type.name }
            .flatMap { other -> other.attributes.filter { it.type == type.name }.map { "${other.name}.${it.name}" } }
        if (users.isNotEmpty()) throw StudioException(MessageCode.CONTEXT_TYPE_IN_USE, type.name, users.joinToString())
        profileTypes.remove(type.name)
        return DeleteContextTypeResult(command.profileCode, type.name)
    }

    @Synchronized
    fun clearContext(query: ClearContextQuery): ClearContextResult {
        val profileTypes = of(query.profileCode)
        // The names are sorted so the result lists them in a stable order.
        val deleted = profileTypes.values.filterNot { it.root }.map { it.name }.sorted()
        deleted.forEach { profileTypes.remove(it) }
        // Only the root is left at this point, and emptying its attributes also removes its
        // references to the deleted types.
        profileTypes.replaceAll { _, root -> root.copy(attributes = emptyList()) }
        return ClearContextResult(query.profileCode, deleted)
    }

    /**
     * Not synchronized itself; the consistent snapshot comes from the synchronized list call.
     */
    fun exportContext(command: ExportContextCommand): ExportFileResult {
        val export = ContextExport(FORMAT, command.profileCode, getContextTypeList(GetContextTypeListQuery(command.profileCode)))
        return ExportFileResult("context-${command.profileCode}.json", mapper.writeValueAsBytes(export))
    }

    /**
     * Creates or replaces each type of the file; the profile's other types stay. Checks the whole
     * file, its attribute types resolved among its own and the profile's types, before changing anything.
     */
    @Synchronized
    fun importContext(command: ImportContextCommand): ImportReport {
        // `use` closes the caller's stream. A parse failure becomes null, and like a wrong format
        // it ends in IMPORT_FILE_INVALID.
        val file = command.inputStream.use { stream ->
            try {
                mapper.readValue(stream, ContextExport::class.java)
            } catch (e: JacksonException) {
                null
            }
        }?.takeIf { it.format == FORMAT } ?: throw StudioException(MessageCode.IMPORT_FILE_INVALID, "context")
        val profileTypes = of(command.profileCode)
        // The root flag in the file is ignored: a name already stored keeps that type's flag, and
        // a new name is never root.
        val imported = file.contextTypes.map { it.copy(root = profileTypes[it.name]?.root ?: false) }
        val known = profileTypes.keys + imported.map { it.name }
        // Every type is checked before any is stored, so one bad type leaves the profile
        // unchanged.
        imported.forEach { check(it, known) }
        return ImportReport.of(
            imported.map {
                // `put` returns the replaced type; null means the name is new.
                val created = profileTypes.put(it.name, it) == null
                ImportReport.Item(it.name, ImportReport.ReportStatus.INFO, if (created) "created" else "updated")
            },
        )
    }

    /** Gives a new profile its root type. */
    @Synchronized
    fun createRootType(profileCode: String) {
        // Overwrites any existing Root with an empty one.
        of(profileCode)[ROOT] = ContextType(ROOT, null, null, true, emptyList())
    }

    /** Forgets every type of the profile; returns how many there were. */
    @Synchronized
    fun removeProfile(profileCode: String): Int = types.remove(profileCode)?.size ?: 0

    /** Descriptions must not start like a spreadsheet formula; attribute types must be simple or [known]. */
    private fun check(type: ContextType, known: Set<String>) {
        // Looks at the first character only. An empty or null description passes, while "=SUM(A1)"
        // or "-5" fails.
        if ((listOf(type.description) + type.attributes.map { it.description }).any { it != null && it.take(1) in FORMULA_STARTS }) {
            throw StudioException(MessageCode.CONTEXT_DESCRIPTION_INVALID, type.name)
        }
        type.attributes.forEach {
            val simple = it.type in SIMPLE_CONTEXT_TYPES
            // A non-simple type must name a known type; for example, an attribute of type Car
            // fails unless Car exists.
            if (!simple && it.type !in known) throw StudioException(MessageCode.CONTEXT_ATTRIBUTE_TYPE_UNKNOWN, it.name, it.type)
            // Simple types cannot be multi-valued; only attributes whose type is a context type
            // may hold several values.
            if (simple && it.multiValue) throw StudioException(MessageCode.CONTEXT_MULTI_VALUE_NOT_ALLOWED, it.name, it.type)
        }
    }

    private companion object {
        const val ROOT = "Root"
        const val FORMAT = "oblevik-context"
        val FORMULA_STARTS = setOf("=", "+", "-", "@")
    }
}
