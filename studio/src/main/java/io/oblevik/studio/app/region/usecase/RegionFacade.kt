package io.oblevik.studio.app.region.usecase

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.region.dto.AttachToRegionCommand
import io.oblevik.studio.app.region.dto.AttachToRegionResult
import io.oblevik.studio.app.region.dto.DetachFromRegionCommand
import io.oblevik.studio.app.region.dto.DetachFromRegionResult
import io.oblevik.studio.app.region.dto.GetRegionListQuery
import io.oblevik.studio.app.region.dto.RegionDto
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.domainconfiguration.DomainPath
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.core.env.EnumerablePropertySource
import org.springframework.stereotype.Service

/**
 * The regions of each profile, from the settings `oblevik.studio.regions.<profileCode>.<regionCode>=<versionCode>,...`,
 * and the bindings of elements to their versions, in memory.
 */
@Service
class RegionFacade(private val environment: ConfigurableEnvironment, private val workSessions: WorkSessionStore) {
    /** An element ([type], stored [code]) of [profileCode] bound to [versionCode] of [regionCode]. */
    private data class Binding(val profileCode: String, val type: ElementType, val code: String, val regionCode: String, val versionCode: String)

    private val bindings = mutableSetOf<Binding>()

    /** Version codes by region code by profile code, read once from every enumerable property source. */
    private val regions: Map<String, Map<String, List<String>>> by lazy {
        val names = environment.propertySources.filterIsInstance<EnumerablePropertySource<*>>().flatMap { it.propertyNames.toList() }.distinct()
        names.filter { it.startsWith(PREFIX) }.map { it.removePrefix(PREFIX).split('.') to it }.filter { (key, _) -> key.size == 2 }
            .groupBy({ (key, _) -> key[0] }) { (key, name) ->
                key[1] to environment.getProperty(name).orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
            }
            .mapValues { it.value.toMap() }
    }

    /** The regions of the profile, by code. */
    fun getAll(query: GetRegionListQuery): List<RegionDto> =
        regions[query.profileCode].orEmpty().map { (code, versions) -> RegionDto(code, versions) }.sortedBy { it.code }

    /** Binds every element to every version; bindings already there are kept. */
    @Synchronized
    fun attach(command: AttachToRegionCommand): AttachToRegionResult {
        val versions = regions[command.profileCode]?.get(command.regionCode)
            ?: throw StudioException(MessageCode.REGION_NOT_FOUND, command.regionCode, command.profileCode)
        command.versions.firstOrNull { it !in versions }?.let { throw StudioException(MessageCode.REGION_VERSION_NOT_FOUND, it, command.regionCode) }
        val codes = stored(command.type, command.codes, command.profileCode)
        codes.forEach { code -> command.versions.forEach { bindings += Binding(command.profileCode, command.type, code, command.regionCode, it) } }
        return AttachToRegionResult(command.type, codes, command.regionCode, command.versions.toList(), command.profileCode)
    }

    /** Removes every binding of the elements within the profile. */
    @Synchronized
    fun detach(command: DetachFromRegionCommand): DetachFromRegionResult {
        val codes = stored(command.type, command.codes, command.profileCode)
        val gone = bindings.filter { it.profileCode == command.profileCode && it.type == command.type && it.code in codes }
        bindings -= gone.toSet()
        return DetachFromRegionResult(command.type, codes, command.profileCode, gone.size)
    }

    /** Forgets the bindings of a deleted profile. */
    @Synchronized
    fun removeProfile(profileCode: String) {
        bindings.removeIf { it.profileCode == profileCode }
    }

    /** The codes as their repository stores them; each must exist there (a domain root always does), else ELEMENT_NOT_FOUND. */
    private fun stored(type: ElementType, codes: Set<String>, profileCode: String): List<String> = codes.map { code ->
        val key = when (type) {
            ElementType.FLOW -> FlowPrefix.withPrefix(code)
            ElementType.DOMAIN -> DomainPath.parse(code)?.canonical ?: code
            else -> code
        }
        val root = type == ElementType.DOMAIN && key == DomainPath.ROOT.canonical
        if (!root && workSessions.repository(type)?.find(profileCode, key) == null) throw StudioException(MessageCode.ELEMENT_NOT_FOUND, type, code)
        key
    }

    private companion object {
        const val PREFIX = "oblevik.studio.regions."
    }
}
