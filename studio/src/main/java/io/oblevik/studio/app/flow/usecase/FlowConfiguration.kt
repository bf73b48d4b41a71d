/*
 * Registers the repository bean for flows, backed by the shared work-session store and bound to
 * ElementType.FLOW.
 */
package io.oblevik.studio.app.flow.usecase

import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.flow.Flow
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Bean methods are not proxied, since none calls another. The lambda returns the flow with its
 * profileCode taken from its ElementKey.
 */
@Configuration(proxyBeanMethods = false)
class FlowConfiguration {
    /** The flows, as work-session elements under their `{FLOW}`-prefixed codes. */
    @Bean
    fun flowRepository(store: WorkSessionStore) = WorkSessionElementRepository<Flow>(ElementType.FLOW, store) { flow, key ->
        flow.copy(profileCode = key.profileCode)
    }
}
