package io.oblevik.studio.app.domainconfiguration.dto

import io.oblevik.studio.domain.domainconfiguration.DomainConfigurationElementDetails
import io.oblevik.studio.domain.hdomain.DomainValue
import org.springframework.core.io.ByteArrayResource
import java.io.InputStream

data class ExportDomainConfigurationQuery(val profileCode: String)

/** The facade closes [inputStream]; [removeUnused] deletes the elements the file does not hold. */
class ImportDomainConfigurationCommand(val inputStream: InputStream, val profileCode: String, val removeUnused: Boolean = false)

data class CreateDomainElementCommand(val profileCode: String, val collectionPath: String, val code: String, val name: String, val description: String?)

/** The whole new state of the element at [path]; a new [code] renames it. */
data class UpdateDomainElementCommand(
    val profileCode: String,
    val path: String,
    val code: String,
    val name: String,
    val description: String?,
    val tags: Set<String>,
    val attributes: Map<String, DomainValue>,
    val dynamicAttributes: List<DomainConfigurationElementDetails.DynamicAttribute>,
)

data class DeleteDomainElementCommand(val profileCode: String, val path: String)

data class DeleteDomainElementResult(val profileCode: String, val path: String, val deleted: Boolean, val removedDescendants: Int)

/** An element (with one COLLECTION child per component) or a collection (with its elements when [inTree]). */
data class DomainTreeNode(
    val kind: Kind,
    val code: String,
    val name: String,
    val path: String,
    val typeCode: String,
    val inTree: Boolean?,
    val children: List<DomainTreeNode>,
) {
    enum class Kind { ELEMENT, COLLECTION }
}

data class DomainCollectionDetails(
    val path: String,
    val code: String,
    val name: String,
    val typeCode: String,
    val elements: List<DomainConfigurationElementDetails>,
)

class DomainConfigurationFile(val fileName: String, val resource: ByteArrayResource)
