/*
 * Registers the decision-table repository bean: a WorkSessionElementRepository bound to the
 * DECISION_TABLE element type over the injected WorkSessionStore, which the decision-table store
 * and search source then receive through their constructors.
 */
package io.oblevik.studio.app.decisiontables

import io.oblevik.studio.app.worksession.repository.WorkSessionElementRepository
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.decisiontables.DecisionTable
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration(proxyBeanMethods = false)
class DecisionTableConfiguration {
    @Bean
    fun decisionTableRepository(store: WorkSessionStore): WorkSessionElementRepository<DecisionTable> =
        WorkSessionElementRepository(ElementType.DECISION_TABLE, store)
}
