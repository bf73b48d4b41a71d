/*
 * Registers the utility MCP tools as Spring beans, building each one by hand from the dependencies
 * injected into this configuration's constructor. OblevikSearch and OblevikFindUsages share the
 * same search facade, mapper, validator and profiles port. OblevikGenerateRuntimeRequest also gets
 * the external request, decision table, function and flow facades.
 */
package io.oblevik.studio.mcp.tools.utility

import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.externalrequest.usecases.ExternalRequestFacade
import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.ObjectMapper

/**
 * With proxyBeanMethods set to false, bean methods are not intercepted, so a call from one bean
 * method to another would create a new instance instead of returning the container's. None of the
 * methods here call each other.
 */
@ConditionalOnMcpEnabled
@Configuration(proxyBeanMethods = false)
internal class McpUtilityToolsConfiguration(
    private val externalRequestFacade: ExternalRequestFacade,
    private val decisionTableFacade: DecisionTableFacade,
    private val functionFacade: FunctionFacade,
    private val flowFacade: FlowFacade,
    private val searchFacade: SearchFacade,
    @param:Value("\${oblevik.info.application-version}") private val studioVersion: String,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) {

    @Bean
    internal fun oblevikGenerateRuntimeRequest(): OblevikGenerateRuntimeRequest = OblevikGenerateRuntimeRequest(
        externalRequestFacade, decisionTableFacade, functionFacade, flowFacade, mapper, validator, getProfilesPort,
    )

    @Bean
    internal fun oblevikSearch(): OblevikSearch = OblevikSearch(searchFacade, mapper, validator, getProfilesPort)

    /**
     * Gets exactly the same four dependencies as oblevikSearch.
     */
    @Bean
    internal fun oblevikFindUsages(): OblevikFindUsages = OblevikFindUsages(searchFacade, mapper, validator, getProfilesPort)

    /**
     * studioVersion is bound from oblevik.info.application-version through the constructor, not
     * read per call.
     */
    @Bean
    internal fun oblevikGetVersion(): OblevikGetVersion = OblevikGetVersion(studioVersion, mapper)
}
