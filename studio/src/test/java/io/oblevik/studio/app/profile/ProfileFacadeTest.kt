/*
 * Builds a ProfileFacade by hand from its store and facades, wiring every collaborator to one
 * WorkSessionStore that the test's own flow repository also uses. Each test can therefore save
 * flows through the repository and see the facade act on them. JUnit makes a new instance for each
 * test method, so each test starts from new stores and runs after its own init has created
 * profiles A and B.
 */
package io.oblevik.studio.app.profile

import io.oblevik.studio.app.context.usecases.ContextFacade
import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.hdomain.usecases.DomainFacade
import io.oblevik.studio.app.profile.dto.DeleteProfileCommand
import io.oblevik.studio.app.profile.dto.MoveElementsCommand
import io.oblevik.studio.app.profile.out.port.ProfileStore
import io.oblevik.studio.app.region.usecase.RegionFacade
import io.oblevik.studio.app.security.SecurityProvider
import io.oblevik.studio.app.worksession.dto.WorkSessionOperation
import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.profile.Profile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.core.env.StandardEnvironment
import tools.jackson.databind.json.JsonMapper

/** Moves and the delete cascade over a work-session repository of its own, outside the shared Spring context. */
class ProfileFacadeTest {
    /**
     * The security provider reports "tester" as the current user login, so the sessions in these
     * tests belong to that login.
     */
    private val workSessions = WorkSessionStore(object : SecurityProvider {
        override fun getCurrentUserLogin() = "tester"
    }, "tester")
    /**
     * The flow repository shares the facade's WorkSessionStore, so flows saved here are the ones
     * the facade moves and deletes.
     */
    private val flows = WorkSessionElementRepository<String>(ElementType.FLOW, workSessions)
    private val mapper = JsonMapper.builder().build()
    private val facade = ProfileFacade(
        ProfileStore(), workSessions, DomainFacade(mapper, workSessions) {}, ContextFacade(mapper), RegionFacade(StandardEnvironment(), workSessions),
    )

    init {
        facade.create(Profile("A", null, null))
        facade.create(Profile("B", null, null))
    }

    /**
     * Returns the message code of the StudioException the call throws; the test fails if nothing
     * is thrown.
     */
    private fun refusal(call: () -> Unit) = assertThrows<StudioException> { call() }.messageCode

    @Test
    fun `assign and detach move flows by their prefixed code, a code taken at the target is refused`() {
        flows.save(null, "{FLOW}f", "f")
        flows.save("B", "{FLOW}g", "g")
        // Moves flow f from outside any profile into A. A bare code is accepted here, and it is
        // then found under its prefixed key.
        facade.assignToProfile(MoveElementsCommand(ElementType.FLOW, setOf("f"), null, "A"))
        assertEquals("f", flows.find("A", "{FLOW}f"))
        flows.save(null, "{FLOW}f", "again")
        // A new f now exists outside any profile, so detaching A's f would collide with it and is
        // refused.
        assertEquals(MessageCode.ELEMENT_ALREADY_EXISTS, refusal { facade.detachFromProfile(MoveElementsCommand(ElementType.FLOW, setOf("f"), "A", null)) })
        // Here the already prefixed code is accepted as well.
        facade.detachFromProfile(MoveElementsCommand(ElementType.FLOW, setOf("{FLOW}g"), "B", null))
        assertEquals("g", flows.find(null, "{FLOW}g"))
    }

    @Test
    fun `delete is refused while the user's session is open, then removes the profile's elements outside any session`() {
        flows.save("A", "{FLOW}f", "f")
        flows.save("B", "{FLOW}g", "g")
        // The saves above leave a session open, so the delete is refused.
        assertEquals(MessageCode.WORK_SESSION_OPEN, refusal { facade.deleteProfile(DeleteProfileCommand("A")) })
        workSessions.publish(workSessions.openSession()!!)
        assertEquals(1, facade.deleteProfile(DeleteProfileCommand("A")).deletedElements[ElementType.FLOW])
        assertNull(flows.find("A", "{FLOW}f"))
        // The removal is recorded as a DELETE in the history of A's flow. Only B's flow survives.
        assertEquals(WorkSessionOperation.DELETE, flows.history("A", "{FLOW}f").last().operation)
        assertEquals("g", flows.find("B", "{FLOW}g"))
        // No session is left open after the delete.
        assertNull(workSessions.openSession())
    }
}
