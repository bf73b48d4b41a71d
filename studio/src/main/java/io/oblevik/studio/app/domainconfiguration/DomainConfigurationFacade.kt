/*
 * Serves and edits each profile's domain configuration. Every path is checked against the
 * profile's domain definition, which is fetched from DomainFacade afresh on each call. Elements
 * live in a work-session repository keyed by profile and canonical path. Reads resolve a path to a
 * Located element or a Collection through typeAt, find, locate and collection, then map it to DTOs
 * with details. Writes go through the same resolution before saving, moving or deleting. Every
 * public method is synchronized on the facade, so calls on it that move or import many elements do
 * not interleave, and two event listeners bring stored elements in line when types change.
 */
package io.oblevik.studio.app.domainconfiguration

import io.oblevik.studio.app.common.dto.ImportReport
import io.oblevik.studio.app.domainconfiguration.dto.CreateDomainElementCommand
import io.oblevik.studio.app.domainconfiguration.dto.DeleteDomainElementCommand
import io.oblevik.studio.app.domainconfiguration.dto.DeleteDomainElementResult
import io.oblevik.studio.app.domainconfiguration.dto.DomainCollectionDetails
import io.oblevik.studio.app.domainconfiguration.dto.DomainConfigurationFile
import io.oblevik.studio.app.domainconfiguration.dto.DomainTreeNode
import io.oblevik.studio.app.domainconfiguration.dto.ExportDomainConfigurationQuery
import io.oblevik.studio.app.domainconfiguration.dto.ImportDomainConfigurationCommand
import io.oblevik.studio.app.domainconfiguration.dto.UpdateDomainElementCommand
import io.oblevik.studio.app.domainconfiguration.`in`.port.GetDomainConfigurationCollectionDetailsQuery
import io.oblevik.studio.app.domainconfiguration.`in`.port.GetDomainConfigurationElementDetailsQuery
import io.oblevik.studio.app.domainconfiguration.`in`.port.GetDomainConfigurationTreeQuery
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.hdomain.dto.DomainTypeUpdated
import io.oblevik.studio.app.hdomain.dto.DomainTypesDeleted
import io.oblevik.studio.app.hdomain.dto.GetDomainDefinitionQuery
import io.oblevik.studio.app.hdomain.usecases.DomainFacade
import io.oblevik.studio.app.worksession.repository.ElementKey
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.domain.domainconfiguration.DomainConfigurationElement
import io.oblevik.studio.domain.domainconfiguration.DomainConfigurationElementDetails
import io.oblevik.studio.domain.domainconfiguration.DomainPath
import io.oblevik.studio.domain.hdomain.DomainAttributeValueAction
import io.oblevik.studio.domain.hdomain.DomainComponent
import io.oblevik.studio.domain.hdomain.DomainType
import io.oblevik.studio.domain.hdomain.DomainValue
import org.springframework.context.event.EventListener
import org.springframework.core.io.ByteArrayResource
import org.springframework.stereotype.Service
import tools.jackson.core.JacksonException
import tools.jackson.databind.ObjectMapper

/** The export file of a profile's domain configuration: its stored elements, parents first. */
internal data class DomainConfigurationExport(val format: String, val profileCode: String, val elements: List<DomainConfigurationElement>)

/**
 * The element tree of each profile, shaped by its domain definition: the root element `/` is of the
 * root type, and each component of an element's type is a collection of elements of the component's
 * type. Elements are work-session elements keyed by their canonical path; the root always exists and
 * is stored once it is changed.
 */
@Service
class DomainConfigurationFacade(
    private val elements: WorkSessionElementRepository<DomainConfigurationElement>,
    private val domainFacade: DomainFacade,
    private val mapper: ObjectMapper,
) {
    /** An element with its path and type. */
    private data class Located(val path: DomainPath, val element: DomainConfigurationElement, val type: DomainType)

    /** A collection: its element, component and the type of its elements. */
    private data class Collection(val parent: DomainPath, val component: DomainComponent, val type: DomainType)

    /**
     * Builds the whole tree from the root down in one call. Every element shows one COLLECTION
     * node per component of its type. A collection lists its stored elements only when the
     * component is inTree and its type exists, so the recursion stops at collections kept out of
     * the tree.
     */
    @Synchronized
    fun getDomainConfigurationTree(query: GetDomainConfigurationTreeQuery): DomainTreeNode {
        val types = types(query.profileCode)
        /**
         * Loaded once and passed down, so every level of the recursion filters the same snapshot
         * instead of asking the repository again.
         */
        val all = elements.inProfile(query.profileCode)
        fun node(at: Located): DomainTreeNode = DomainTreeNode(
            DomainTreeNode.Kind.ELEMENT, at.element.code, at.element.name, at.path.canonical, at.type.code, null,
            at.type.components.map { component ->
                val type = types[component.typeCode]
                val children = if (!component.inTree || type == null) emptyList() else childrenOf(all, at.path, component.code)
                    .map { node(Located(DomainPath.parse(it.path)!!, it, type)) }
                DomainTreeNode(
                    DomainTreeNode.Kind.COLLECTION, component.code, component.name, at.path.collection(component.code), component.typeCode, component.inTree, children,
                )
            },
        )
        /**
         * The root resolves even when never stored, because root() supplies a fresh one; it fails
         * with DOMAIN_ELEMENT_NOT_FOUND only when the definition has no root type.
         */
        return node(locate(query.profileCode, types, "/"))
    }

    /**
     * Fails with DOMAIN_ELEMENT_NOT_FOUND for a path that does not parse, has no type in the
     * definition or has no stored element.
     */
    @Synchronized
    fun getDomainConfigurationElementDetails(query: GetDomainConfigurationElementDetailsQuery): DomainConfigurationElementDetails =
        details(locate(query.profileCode, types(query.profileCode), query.path))

    @Synchronized
    fun getDomainConfigurationCollectionDetails(query: GetDomainConfigurationCollectionDetailsQuery): DomainCollectionDetails {
        val (parent, component, type) = collection(query.profileCode, types(query.profileCode), query.path)
        // The collection's elements come in stored order, each shown with its type's full
        // attribute list.
        val children = childrenOf(elements.inProfile(query.profileCode), parent, component.code)
        return DomainCollectionDetails(
            parent.collection(component.code), component.code, component.name, type.code,
            children.map { details(Located(DomainPath.parse(it.path)!!, it, type)) },
        )
    }

    /** Adds an element to the collection, holding its type's non-blank defaults. */
    @Synchronized
    fun createDomainConfigurationElementHeader(command: CreateDomainElementCommand): DomainConfigurationElementDetails {
        val (parent, component, type) = collection(command.profileCode, types(command.profileCode), command.collectionPath)
        val path = parent.child(component.code, command.code)
        // The new path must be free in the profile; a clash names the code and the collection in
        // the error.
        if (elements.find(command.profileCode, path.canonical) != null) {
            throw StudioException(MessageCode.DOMAIN_ELEMENT_ALREADY_EXISTS, command.code, parent.collection(component.code))
        }
        // Example: attributes limit with default 10 and label with a blank default give the map
        // limit to 10, so blank defaults never become stored values.
        val defaults = type.attributes.filter { it.defaultValue.value.isNotBlank() }.associate { it.code to it.defaultValue }
        // A new element starts with no tags and no dynamic attributes; its stored path is the
        // canonical one, so it matches the repository key.
        val element = DomainConfigurationElement(path.canonical, command.code, command.name, command.description, emptySet(), defaults, emptyList())
        elements.save(command.profileCode, path.canonical, element)
        return details(Located(path, element, type))
    }

    /** Replaces the element's state; a new code renames it, moving its whole subtree. */
    @Synchronized
    fun updateDomainConfigurationElement(command: UpdateDomainElementCommand): DomainConfigurationElementDetails {
        val (path, element, type) = locate(command.profileCode, types(command.profileCode), command.path)
        // Only attributes of the element's type may carry values; the first unknown code aborts
        // the update before anything is written.
        command.attributes.keys.firstOrNull { code -> type.attributes.none { it.code == code } }
            ?.let { throw StudioException(MessageCode.DOMAIN_ATTRIBUTE_NOT_FOUND, it, path.canonical) }
        // Keeping the same code keeps the path; a new code first moves all descendants under the
        // new path and returns that path.
        val target = if (command.code == element.code) path else renamed(command.profileCode, path, command.code)
        val updated = DomainConfigurationElement(
            target.canonical, command.code, command.name, command.description, command.tags, command.attributes, command.dynamicAttributes,
        )
        // For a rename, renamed has already moved the descendants, so only the element itself
        // remains to be moved, carrying its new state.
        if (target == path) {
            elements.save(command.profileCode, path.canonical, updated)
        } else {
            elements.move(ElementKey(command.profileCode, path.canonical), ElementKey(command.profileCode, target.canonical), updated)
        }
        return details(Located(target, updated, type))
    }

    /** Deletes the element with its subtree; the root stays. */
    @Synchronized
    fun deleteDomainConfigurationElement(command: DeleteDomainElementCommand): DeleteDomainElementResult {
        // locate is used only to check that the element exists and to get its canonical path.
        val path = locate(command.profileCode, types(command.profileCode), command.path).path
        if (path == DomainPath.ROOT) throw StudioException(MessageCode.DOMAIN_ROOT_ELEMENT_FIXED, "/")
        // The subtree includes the element itself, so gone.size - 1 counts the descendants: an
        // element with two children and one grandchild removes four entries and reports 3.
        val gone = subtree(command.profileCode, path)
        gone.forEach { elements.delete(command.profileCode, it.path) }
        return DeleteDomainElementResult(command.profileCode, path.canonical, true, gone.size - 1)
    }

    @Synchronized
    fun exportDomainConfiguration(query: ExportDomainConfigurationQuery): DomainConfigurationFile {
        // Sorting by the count of '[' in the path puts parents before their descendants; sortedBy
        // is stable, so elements at one depth keep the repository order.
        val export = DomainConfigurationExport(FORMAT, query.profileCode, elements.inProfile(query.profileCode).sortedBy { depth(it.path) })
        return DomainConfigurationFile("domain-configuration-${query.profileCode}.json", ByteArrayResource(mapper.writeValueAsBytes(export)))
    }

    /**
     * Creates or replaces each element of the file (parents first); with removeUnused, deletes the
     * elements the file does not hold. Checks the whole file against the definition before changing anything.
     */
    @Synchronized
    fun importDomainConfiguration(command: ImportDomainConfigurationCommand): ImportReport {
        // use closes the stream whether reading succeeds or not; a JSON error and a file of
        // another format both end in IMPORT_FILE_INVALID.
        val file = command.inputStream.use { stream ->
            try {
                mapper.readValue(stream, DomainConfigurationExport::class.java)
            } catch (e: JacksonException) {
                null
            }
        }?.takeIf { it.format == FORMAT } ?: throw StudioException(MessageCode.IMPORT_FILE_INVALID, "domain configuration")
        val profileCode = command.profileCode
        val types = types(profileCode)
        // Canonical paths of the file, used to know which parents the file brings and, with
        // removeUnused, which stored elements to keep; unparseable paths are left out here and
        // rejected below.
        val paths = file.elements.mapNotNull { DomainPath.parse(it.path)?.canonical }.toSet()
        // map is eager, so every element is checked and any failure thrown before the first save
        // below.
        val checked = file.elements.sortedBy { depth(it.path) }.map { element ->
            val path = DomainPath.parse(element.path) ?: throw StudioException(MessageCode.IMPORT_FILE_INVALID, element.path)
            val parent = path.parent
            // A parent counts as known when the file holds it or else when it is stored. With
            // removeUnused only a stored root counts, since any other stored parent missing from
            // the file is deleted below; && binds tighter than || here.
            val parentKnown = path == DomainPath.ROOT || parent.canonical in paths ||
                (parent == DomainPath.ROOT || !command.removeUnused) && find(profileCode, types, parent) != null
            if (!parentKnown) throw StudioException(MessageCode.DOMAIN_ELEMENT_NOT_FOUND, parent.canonical)
            // typeAt walks the components from the root type, so a path through an unknown
            // component is reported as its missing collection.
            val type = typeAt(types, path) ?: throw StudioException(MessageCode.DOMAIN_COLLECTION_NOT_FOUND, parent.collection(path.steps.last().component))
            element.attributes.keys.firstOrNull { code -> type.attributes.none { it.code == code } }
                ?.let { throw StudioException(MessageCode.DOMAIN_ATTRIBUTE_NOT_FOUND, it, path.canonical) }
            // Storing the canonical path keeps the element's path equal to its repository key,
            // which the comparison and removal below rely on.
            element.copy(path = path.canonical)
        }
        // Elements equal to the stored one are skipped, so they are neither saved nor reported;
        // saves run parents first in the sorted order.
        val items = checked.mapNotNull { element ->
            val current = elements.find(profileCode, element.path)
            if (current == element) return@mapNotNull null
            elements.save(profileCode, element.path, element)
            ImportReport.Item(element.path, ImportReport.ReportStatus.INFO, if (current == null) "created" else "updated")
        }
        // The root is never removed; every other stored element whose canonical path the file
        // lacks is deleted after the saves.
        val removed = if (!command.removeUnused) emptyList() else elements.inProfile(profileCode).filter { it.path != "/" && it.path !in paths }
        removed.forEach { elements.delete(profileCode, it.path) }
        return ImportReport.of(items + removed.map { ImportReport.Item(it.path, ImportReport.ReportStatus.INFO, "removed") })
    }

    /** The value of attribute or dynamic attribute [attributeCode] of the element at [path]; null when it holds none. */
    @Synchronized
    fun attributeValue(profileCode: String, path: String, attributeCode: String): DomainValue? {
        val (at, element, type) = locate(profileCode, types(profileCode), path)
        // A type attribute wins over a dynamic attribute of the same code; an unset type attribute
        // yields null rather than an error.
        if (type.attributes.any { it.code == attributeCode }) return element.attributes[attributeCode]
        val dynamic = element.dynamicAttributes.find { it.code == attributeCode }
            ?: throw StudioException(MessageCode.DOMAIN_ATTRIBUTE_NOT_FOUND, attributeCode, at.canonical)
        return dynamic.value
    }

    /** The stored elements of the profile, for the search. */
    @Synchronized
    fun elements(profileCode: String): List<DomainConfigurationElement> = elements.inProfile(profileCode)

    /**
     * Lets a new or changed default of the updated type reach its elements as the attribute's action
     * says: SET_TO_ALL sets it everywhere (a blank default clears), ADD_NEW_DEFAULT only where there is
     * no value, NO_CHANGES nowhere. Values of attributes the type lost are dropped.
     */
    @EventListener
    @Synchronized
    fun applyDefaults(event: DomainTypeUpdated) {
        // The root is added even when not stored, so a default of the root type reaches it too;
        // distinctBy keeps the stored root, which comes first, over the fresh one. Only elements
        // whose path resolves to the updated type are changed.
        val types = types(event.profileCode)
        // Codes the type still has; values stored under any other code are dropped from each
        // element below.
        val codes = event.after.attributes.map { it.code }.toSet()
        // An attribute counts as changed when it is new or its default differs from before;
        // example: a default going from 5 to 7 is changed, one kept at 5 is not touched.
        val changed = event.after.attributes.filter { attribute ->
            event.before.attributes.none { it.code == attribute.code && it.defaultValue == attribute.defaultValue }
        }
        (elements.inProfile(event.profileCode) + listOfNotNull(root(event.profileCode, types)))
            .distinctBy { it.path }
            .filter { typeAt(types, DomainPath.parse(it.path)!!)?.code == event.after.code }
            .forEach { element ->
                val values = element.attributes.filterKeys { it in codes }.toMutableMap()
                changed.forEach { attribute ->
                    val default = attribute.defaultValue.takeIf { it.value.isNotBlank() }
                    // An attribute with no action in the event is treated as SET_TO_ALL.
                    when (event.actions[attribute.code] ?: DomainAttributeValueAction.SET_TO_ALL) {
                        DomainAttributeValueAction.SET_TO_ALL -> if (default == null) values.remove(attribute.code) else values[attribute.code] = default
                        // Example: a default changed from 1 to 2 leaves an element holding 1 at 1
                        // and gives 2 only to elements with no value.
                        DomainAttributeValueAction.ADD_NEW_DEFAULT -> if (default != null) values.putIfAbsent(attribute.code, default)
                        DomainAttributeValueAction.NO_CHANGES -> {}
                    }
                }
                // Saved only when something changed; a fresh root saved here becomes stored.
                if (values != element.attributes) elements.save(event.profileCode, element.path, element.copy(attributes = values))
            }
    }

    /** Deletes every element whose path the definition no longer holds, with its subtree. */
    @EventListener
    @Synchronized
    fun removeUntyped(event: DomainTypesDeleted) {
        val types = types(event.profileCode)
        // Descendants of an untyped path are untyped too, because typeAt carries null through the
        // remaining steps, so each subtree goes with its element without walking it.
        elements.inProfile(event.profileCode).filter { typeAt(types, DomainPath.parse(it.path)!!) == null }
            .forEach { elements.delete(event.profileCode, it.path) }
    }

    /**
     * associateBy keeps the last type when two share a code.
     */
    private fun types(profileCode: String) = domainFacade.getDomainDefinition(GetDomainDefinitionQuery(profileCode)).domainTypes.associateBy { it.code }

    /** The type of the elements at [path], following the components from the root type; null when a step has none. */
    private fun typeAt(types: Map<String, DomainType>, path: DomainPath): DomainType? =
        path.steps.fold(types.values.find { it.root }) { type, step -> type?.components?.find { it.code == step.component }?.let { types[it.typeCode] } }

    /** The root element: stored, or else a fresh one named after the root type. */
    private fun root(profileCode: String, types: Map<String, DomainType>): DomainConfigurationElement? =
        elements.find(profileCode, "/")
            ?: types.values.find { it.root }?.let { DomainConfigurationElement("/", it.code, it.name, null, emptySet(), emptyMap(), emptyList()) }

    /** The element at [path], when its type and the element exist. */
    private fun find(profileCode: String, types: Map<String, DomainType>, path: DomainPath): Located? {
        // Checking the type first means a stored element whose path lost its type is not found.
        val type = typeAt(types, path) ?: return null
        // The root comes from root(), which may build it unsaved; other paths need a stored
        // element.
        val element = (if (path == DomainPath.ROOT) root(profileCode, types) else elements.find(profileCode, path.canonical)) ?: return null
        return Located(path, element, type)
    }

    /** The element at [path], or DOMAIN_ELEMENT_NOT_FOUND. */
    private fun locate(profileCode: String, types: Map<String, DomainType>, path: String): Located =
        DomainPath.parse(path)?.let { find(profileCode, types, it) } ?: throw StudioException(MessageCode.DOMAIN_ELEMENT_NOT_FOUND, path)

    /** The collection at [path], or DOMAIN_COLLECTION_NOT_FOUND when its element or its component is missing. */
    private fun collection(profileCode: String, types: Map<String, DomainType>, path: String): Collection {
        // parseCollection splits the path into its element path and component code, or gives null.
        val parsed = DomainPath.parseCollection(path)
        val component = parsed?.let { (parent, code) -> find(profileCode, types, parent)?.type?.components?.find { it.code == code } }
        val type = component?.let { types[it.typeCode] }
        // Any missing piece gives the same error with the path as given.
        if (parsed == null || component == null || type == null) throw StudioException(MessageCode.DOMAIN_COLLECTION_NOT_FOUND, path)
        return Collection(parsed.first, component, type)
    }

    /** The elements of [parent]'s collection [component], in the order they were stored. */
    private fun childrenOf(all: List<DomainConfigurationElement>, parent: DomainPath, component: String) = all.filter { element ->
        val path = DomainPath.parse(element.path)!!
        // The root has no parent to match, so it is excluded first; a child must sit directly
        // under parent in the named component.
        path != DomainPath.ROOT && path.parent == parent && path.steps.last().component == component
    }

    /** The element at [path] and every element below it. */
    private fun subtree(profileCode: String, path: DomainPath) = elements.inProfile(profileCode).filter { it.path.startsWith(path.canonical) }

    /** Moves the subtree below [path] under its new code; returns the element's new path. */
    private fun renamed(profileCode: String, path: DomainPath, code: String): DomainPath {
        // The root cannot be renamed.
        if (path == DomainPath.ROOT) throw StudioException(MessageCode.DOMAIN_ROOT_ELEMENT_FIXED, "/")
        // The element stays in its collection; only the code in its last step changes.
        val target = path.parent.child(path.steps.last().component, code)
        if (elements.find(profileCode, target.canonical) != null) {
            throw StudioException(MessageCode.DOMAIN_ELEMENT_ALREADY_EXISTS, code, path.parent.collection(path.steps.last().component))
        }
        // Descendants move first, excluding the element itself, which the caller moves with its
        // updated state. Each keeps the part of its path after the old prefix: with old path P and
        // new path T, a descendant at P followed by S moves to T followed by S.
        subtree(profileCode, path).filter { it.path != path.canonical }.forEach {
            val moved = target.canonical + it.path.removePrefix(path.canonical)
            elements.move(ElementKey(profileCode, it.path), ElementKey(profileCode, moved), it.copy(path = moved))
        }
        return target
    }

    /**
     * Every attribute of the type appears in type order, with null where the element has no value;
     * stored values under codes not in the type are not shown.
     */
    private fun details(at: Located) = DomainConfigurationElementDetails(
        at.path.canonical, at.element.code, at.element.name, at.element.description, at.type.code, at.element.tags,
        at.type.attributes.map { DomainConfigurationElementDetails.Attribute(it.code, it.name, it.description, it.group, at.element.attributes[it.code]) },
        at.element.dynamicAttributes,
    )

    /**
     * Counts the '[' characters, so the root "/" has 0; export and import sort by it to put
     * parents first.
     */
    private fun depth(path: String) = path.count { it == '[' }

    private companion object {
        /**
         * Written into every export and required on import; a file carrying another format is
         * rejected.
         */
        const val FORMAT = "oblevik-domain-configuration"
    }
}
