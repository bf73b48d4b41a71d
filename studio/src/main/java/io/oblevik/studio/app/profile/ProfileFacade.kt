package io.oblevik.studio.app.profile

import io.oblevik.runtime.flow.FlowPrefix
import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.hdomain.usecases.DomainFacade
import io.oblevik.studio.app.profile.dto.DeleteProfileCommand
import io.oblevik.studio.app.profile.dto.DeleteProfileResult
import io.oblevik.studio.app.profile.dto.GetProfilesQuery
import io.oblevik.studio.app.profile.dto.MoveElementsCommand
import io.oblevik.studio.app.profile.dto.MoveElementsResult
import io.oblevik.studio.app.profile.dto.UpdateProfileResult
import io.oblevik.studio.app.profile.out.port.ProfileStore
import io.oblevik.studio.app.region.usecase.RegionFacade
import io.oblevik.studio.app.worksession.repository.ElementKey
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.domainconfiguration.DomainPath
import io.oblevik.studio.domain.flow.Flow
import io.oblevik.studio.domain.profile.Profile
import org.springframework.stereotype.Service

/**
 * Profiles and the moves of elements between them. Profiles change at once, outside work sessions;
 * moved elements go through the work-session repository of their type.
 */
@Service
class ProfileFacade(
    private val profiles: ProfileStore,
    private val workSessions: WorkSessionStore,
    private val domainFacade: DomainFacade,
    private val contextFacade: ContextFacade,
    private val regionFacade: RegionFacade,
) {
    fun getProfiles(query: GetProfilesQuery): List<Profile> = profiles.handle().map { it.profile }

    /** Saves the new profile with its root domain type and root context type. */
    @Synchronized
    fun create(profile: Profile): Profile {
        if (profiles.find(profile.code) != null) throw StudioException(MessageCode.PROFILE_ALREADY_EXISTS, profile.code)
        profiles.save(profile)
        domainFacade.createRootType(profile.code)
        contextFacade.createRootType(profile.code)
        return profile
    }

    @Synchronized
    fun update(profile: Profile): UpdateProfileResult {
        profiles.find(profile.code) ?: throw StudioException(MessageCode.PROFILE_NOT_FOUND, profile.code)
        profiles.save(profile)
        return UpdateProfileResult(profile)
    }

    /**
     * Deletes the profile with its elements of every kind, its domain types, its context types and its
     * region bindings, at once and outside any work session. Refused while the current user has an open work session.
     */
    @Synchronized
    fun deleteProfile(command: DeleteProfileCommand): DeleteProfileResult {
        profiles.find(command.code) ?: throw StudioException(MessageCode.PROFILE_NOT_FOUND, command.code)
        if (workSessions.openSession() != null) throw StudioException(MessageCode.WORK_SESSION_OPEN)
        val elements = ElementType.entries.associateWith { workSessions.repository(it)?.removeProfile(command.code) ?: 0 }
        val result = DeleteProfileResult(command.code, elements, domainFacade.removeProfile(command.code), contextFacade.removeProfile(command.code))
        regionFacade.removeProfile(command.code)
        profiles.remove(command.code)
        return result
    }

    fun assignToProfile(command: MoveElementsCommand): MoveElementsResult = move(command)

    fun detachFromProfile(command: MoveElementsCommand): MoveElementsResult = move(command)

    /**
     * Checks every code first (it must exist at the source and not at the target), then moves them all;
     * a domain element (by path) moves with the elements below it.
     */
    @Synchronized
    private fun move(command: MoveElementsCommand): MoveElementsResult {
        @Suppress("UNCHECKED_CAST")
        val repository = workSessions.repository(command.type) as WorkSessionElementRepository<Any>?
            ?: throw StudioException(MessageCode.ELEMENT_NOT_FOUND, command.type, command.codes.first())
        val codes = when (command.type) {
            ElementType.FLOW -> command.codes.map(FlowPrefix::withPrefix)
            ElementType.DOMAIN -> command.codes.map { DomainPath.parse(it)?.canonical ?: it }.flatMap { path ->
                val below = repository.all().keys.filter { it.profileCode == command.currentProfileCode && it.code != path && it.code.startsWith(path) }
                listOf(path) + below.map { it.code }
            }.distinct()
            else -> command.codes.toList()
        }
        val moves = codes.associateWith { code ->
            if (repository.find(command.newProfileCode, code) != null) {
                throw StudioException(MessageCode.ELEMENT_ALREADY_EXISTS, command.type, code, command.newProfileCode ?: "none")
            }
            val value = repository.find(command.currentProfileCode, code) ?: throw StudioException(MessageCode.ELEMENT_NOT_FOUND, command.type, code)
            if (value is Flow && value.hasDomainNode()) throw StudioException(MessageCode.FLOW_HAS_DOMAIN_NODE, FlowPrefix.withoutPrefix(code))
            value
        }
        moves.forEach { (code, value) -> repository.move(ElementKey(command.currentProfileCode, code), ElementKey(command.newProfileCode, code), value) }
        return MoveElementsResult(command.type, command.codes.toList(), command.newProfileCode)
    }
}
