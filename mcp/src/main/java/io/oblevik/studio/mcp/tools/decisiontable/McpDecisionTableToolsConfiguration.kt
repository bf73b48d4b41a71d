/*
 * Registers one Spring bean for each decision-table MCP tool. Each tool is built from the same
 * collaborators injected into this configuration's constructor: the decision table, matrix and
 * search facades, the JSON mapper, the workspace, the request validator and the profile port. Each
 * tool gets only the subset it uses. Read, change, destroy and open tools are grouped by the
 * section comments. The class-level ConditionalOnMcpEnabled annotation gates the whole
 * configuration, so none of these beans exist unless that condition holds.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.matrix.MatrixFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.search.SearchFacade
import io.oblevik.studio.mcp.ConditionalOnMcpEnabled
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpWorkspace

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

import tools.jackson.databind.ObjectMapper

/**
 * With proxyBeanMethods = false, the bean methods are not intercepted, so calling one from another
 * would build a second instance. None of them call each other, so the container invokes each
 * method once.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnMcpEnabled
class McpDecisionTableToolsConfiguration(
    private val facade: DecisionTableFacade,
    private val matrixFacade: MatrixFacade,
    private val searchFacade: SearchFacade,
    private val mapper: ObjectMapper,
    private val workspace: McpWorkspace,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) {

    // --- READ ---

    @Bean
    internal fun oblevikListDecisionTables() = OblevikListDecisionTables(
        facade = facade,
        mapper = mapper,
        validator = validator,
        getProfilesPort = getProfilesPort,
    )

    /**
     * Unlike the list tool, the single-table read tool gets no validator.
     */
    @Bean
    internal fun oblevikGetDecisionTable() = OblevikGetDecisionTable(
        facade = facade,
        mapper = mapper,
        getProfilesPort = getProfilesPort,
    )

    /**
     * Takes two facades: the decision table facade goes into decisionTableFacade, and the matrix
     * facade is the one passed as facade.
     */
    @Bean
    internal fun oblevikGetDecisionTableMatrix() = OblevikGetDecisionTableMatrix(
        decisionTableFacade = facade,
        facade = matrixFacade,
        mapper = mapper,
        getProfilesPort = getProfilesPort,
    )

    /**
     * The history tool is wired like the single-table read, with no validator.
     */
    @Bean
    internal fun oblevikGetDecisionTableHistory() = OblevikGetDecisionTableHistory(
        facade = facade,
        mapper = mapper,
        getProfilesPort = getProfilesPort,
    )

    /**
     * Export gets the workspace instead of a validator, since it writes files there.
     */
    @Bean
    internal fun oblevikExportDecisionTables() = OblevikExportDecisionTables(
        facade = facade,
        mapper = mapper,
        workspace = workspace,
        getProfilesPort = getProfilesPort,
    )

    // --- CHANGE ---

    @Bean
    internal fun oblevikCreateDecisionTable() = OblevikCreateDecisionTable(
        facade = facade,
        mapper = mapper,
        validator = validator,
        getProfilesPort = getProfilesPort,
    )

    /**
     * Update is wired the same way as create.
     */
    @Bean
    internal fun oblevikUpdateDecisionTable() = OblevikUpdateDecisionTable(
        facade = facade,
        mapper = mapper,
        validator = validator,
        getProfilesPort = getProfilesPort,
    )

    /**
     * Matrix updates receive only the matrix facade, not the decision table facade.
     */
    @Bean
    internal fun oblevikUpdateDecisionTableMatrix() = OblevikUpdateDecisionTableMatrix(
        facade = matrixFacade,
        mapper = mapper,
        validator = validator,
        getProfilesPort = getProfilesPort,
    )

    /**
     * Rename is wired the same way as create and update.
     */
    @Bean
    internal fun oblevikRenameDecisionTable() = OblevikRenameDecisionTable(
        facade = facade,
        mapper = mapper,
        validator = validator,
        getProfilesPort = getProfilesPort,
    )

    /**
     * Import mirrors export, taking the workspace and no validator.
     */
    @Bean
    internal fun oblevikImportDecisionTables() = OblevikImportDecisionTables(
        facade = facade,
        mapper = mapper,
        workspace = workspace,
        getProfilesPort = getProfilesPort,
    )

    // --- DESTROY ---

    @Bean
    internal fun oblevikDeleteDecisionTable() = OblevikDeleteDecisionTable(
        facade = facade,
        mapper = mapper,
        searchFacade = searchFacade,
        validator = validator,
        getProfilesPort = getProfilesPort,
    )

    // --- OPEN ---

    @Bean
    internal fun oblevikOpenDecisionTable() = OblevikOpenDecisionTable(
        facade = facade,
        mapper = mapper,
        getProfilesPort = getProfilesPort,
    )
}
