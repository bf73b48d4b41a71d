package io.oblevik.studio.app.hdomain.dto

import io.oblevik.studio.domain.hdomain.DomainAttributeValueAction
import io.oblevik.studio.domain.hdomain.DomainType
import org.springframework.core.io.ByteArrayResource
import java.io.InputStream

data class GetDomainDefinitionQuery(val profileCode: String)

data class ExportDomainDefinitionQuery(val profileCode: String)

data class DeleteDomainTypeCommand(val code: String, val profileCode: String)

data class DeleteAllDomainTypesCommand(val profileCode: String)

/** The facade closes [inputStream]; [removeUnused] deletes the types the file does not hold. */
class ImportDomainDefinitionCommand(val inputStream: InputStream, val profileCode: String, val removeUnused: Boolean = false)

data class CreateDomainTypeCommand(val profileCode: String, val type: DomainType)

/** Replaces the type [DomainType.code]; [actions] by attribute code say how new or changed defaults reach its elements. */
data class UpdateDomainTypeCommand(val profileCode: String, val type: DomainType, val actions: Map<String, DomainAttributeValueAction>)

/** Published once a type was replaced: [before] and [after] it, with the update's [actions]. */
data class DomainTypeUpdated(val profileCode: String, val before: DomainType, val after: DomainType, val actions: Map<String, DomainAttributeValueAction>)

/** Published once types of the profile were deleted or replaced, so the elements the definition no longer holds go too. */
data class DomainTypesDeleted(val profileCode: String)

/** The types of a profile, root first, then by code. */
data class DomainDefinitionDto(val profileCode: String, val domainTypes: List<DomainType>)

/** [removedComponents] as `TYPE.COMPONENT`: the components that held the deleted type. */
data class DeleteDomainTypeResult(val profileCode: String, val code: String, val removedComponents: List<String>)

data class DeleteAllDomainTypesResult(val profileCode: String, val deletedTypes: List<String>)

class DomainDefinitionFile(val fileName: String, val resource: ByteArrayResource)
