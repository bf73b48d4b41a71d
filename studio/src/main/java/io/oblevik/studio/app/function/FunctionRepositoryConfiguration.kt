/*
 * Registers the repository bean for StudioFunction, backed by the shared work-session store and
 * bound to ElementType.FUNCTION.
 */
package io.oblevik.studio.app.function

import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.function.StudioFunction
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/** Functions are work-session elements: kept in the one generic repository. */
@Configuration(proxyBeanMethods = false)
class FunctionRepositoryConfiguration {
    /**
     * The lambda gives each function the profileCode of the ElementKey it belongs to, as the flow
     * repository does for flows.
     */
    @Bean
    fun functionRepository(store: WorkSessionStore) = WorkSessionElementRepository<StudioFunction>(ElementType.FUNCTION, store) { function, key ->
        function.copy(profileCode = key.profileCode)
    }
}
