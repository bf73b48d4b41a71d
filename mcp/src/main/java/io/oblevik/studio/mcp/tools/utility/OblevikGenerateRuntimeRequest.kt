/*
 * Builds a sample Runtime REST API call body for one element. The element code is normalised
 * first, adding the {FLOW} prefix for flows, and any profileCode is validated. A single-element
 * RuntimeRestInvokerRequest is validated and sent to the external-request facade, which returns a
 * base sample. The sample is then enriched for its type: decision tables and flows get their
 * context replaced by properties built from the element's inputs, and functions get an arguments
 * list. Every generated value is an empty string for the caller to fill in, and the result is
 * written out as JSON.
 */
package io.oblevik.studio.mcp.tools.utility

import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableQuery
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.externalrequest.`in`.adapter.mvc.RuntimeRestInvokerRequest
import io.oblevik.studio.app.externalrequest.`in`.adapter.mvc.RuntimeRestInvokerResponse
import io.oblevik.studio.app.externalrequest.usecases.ExternalRequestFacade
import io.oblevik.studio.app.flow.dto.GetFlowQuery
import io.oblevik.studio.app.flow.usecase.FlowFacade
import io.oblevik.studio.app.function.dto.GetFunctionQuery
import io.oblevik.studio.app.function.usecases.FunctionFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.app.test.`in`.adapter.mvc.ElementRequest
import io.oblevik.studio.domain.commons.ElementType
import io.oblevik.studio.domain.function.vo.FunctionDataType
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.enumOr
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

/**
 * Generates a sample request body for Runtime REST API.
 * For DECISION_TABLE: builds context.properties from the table's input levels.
 * For FUNCTION: builds the arguments list from the function's non-ctx parameters.
 * For FLOW: builds context.properties from the flow's input arguments.
 *
 * Returns the proper RuntimeRestInvokerResponse structure.
 */
class OblevikGenerateRuntimeRequest(
    private val facade: ExternalRequestFacade,
    private val decisionTableFacade: DecisionTableFacade,
    private val functionFacade: FunctionFacade,
    private val flowFacade: FlowFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort
) : McpTool {

    /**
     * Only elementCode is required. The elementType choices list every ElementType entry, but only
     * DECISION_TABLE, FUNCTION and FLOW are enriched. Any other type returns the facade's sample
     * as it is.
     */
    override val definition = McpToolDefinition(
        "oblevik_generate_runtime_request",
        """
            Generate a sample request body for Oblevik Runtime REST API.
            Returns the context structure needed to call an element via the Runtime API.
            For DECISION_TABLE type, ctx.properties is pre-populated with input level sources.
            For FUNCTION type, arguments list is pre-populated with function's non-ctx parameters.
            For FLOW type, ctx.properties is pre-populated with flow's input arguments.
            elementType: DECISION_TABLE (default), FUNCTION, FLOW.
            Note: for FLOW type the {FLOW} prefix is added automatically if missing.
        """.trimIndent(),
        schema(
            properties = arrayOf(
                "elementCode" to strProp("Full element code, e.g. 'demo.motor.coverage.bi.tariff'"),
                "elementType" to enumProp("Element type (default: DECISION_TABLE)", ElementType.entries.map { it.name }),
                "profileCode" to strProp("Optional profile code")
            ),
            required = listOf("elementCode")
        ),
        true
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val rawCode = arguments.str("elementCode")
        val elementType = arguments.enumOr("elementType", ElementType.DECISION_TABLE)
        // For example, FLOW with "demo.x" becomes "{FLOW}demo.x", while "{FLOW}demo.x" is left
        // unchanged. Other types are never prefixed. This normalised code is used for validation,
        // the sample and the element lookups alike.
        val elementCode = if (elementType == ElementType.FLOW && !rawCode.startsWith("{FLOW}")) "{FLOW}$rawCode" else rawCode
        val profileCode = arguments.nullOrNotBlank("profileCode")
        // The profile is checked before the facade or any element lookup is called.
        validateProfileCode(profileCode, getProfilesPort)

        // The request holds exactly one ElementRequest without a gitVersion, plus an empty second
        // list.
        val request = validator.validate(buildRequest(elementCode, elementType))
        val sample = generateSample(request, profileCode)
        // Enrichment needs the normalised code and profile again, because it fetches the element
        // itself rather than reading it from the sample.
        val enriched = enrichWithContextProperties(sample, elementCode, elementType, profileCode)

        return mapper.writeValueAsString(enriched)
    }

    private fun buildRequest(elementCode: String, elementType: ElementType) = RuntimeRestInvokerRequest(
        listOf(ElementRequest(code = elementCode, type = elementType, gitVersion = null)),
        emptyList()
    )

    /**
     * The profile goes into the command here, so the facade's sample is built within that profile.
     */
    private fun generateSample(request: RuntimeRestInvokerRequest, profileCode: String?) =
        facade.runtimeRestInvokerUseCase(request.toCommand(profileCode))

    private fun enrichWithContextProperties(
        sample: RuntimeRestInvokerResponse,
        elementCode: String,
        elementType: ElementType,
        profileCode: String?
    ): RuntimeRestInvokerResponse =
        when (elementType) {
            // The whole context from the facade is replaced; only properties built from the
            // table's inputs remain.
            ElementType.DECISION_TABLE ->
                sample.copy(context = buildContextFromDecisionTable(elementCode, profileCode))
            // The sample's context is left as the facade built it; only arguments are replaced.
            ElementType.FUNCTION ->
                // arguments are pre-populated for FUNCTION
                sample.copy(arguments = buildArgumentsFromFunction(elementCode, profileCode))
            ElementType.FLOW ->
                sample.copy(context = buildContextFromFlow(elementCode, profileCode))
            else -> sample
        }

    private fun buildContextFromDecisionTable(
        elementCode: String,
        profileCode: String?
    ): RuntimeRestInvokerResponse.ExecutionContext {
        // The table is loaded with the same code and profile as the sample, with paging left
        // unset.
        val dt = decisionTableFacade.getDecisionTable(
            GetDecisionTableQuery(elementCode, profileCode, false, pageSize = null, pageNumber = null)
        )
        // One property per input source, with an empty string as the value to fill in. Levels
        // sharing a source, such as the two bounds of a range, give one entry.
        val properties = dt.input.levels.distinctBy { it.source }.map { level ->
            RuntimeRestInvokerResponse.ContextProperty.simpleValue(code = level.source, value = "")
        }
        return RuntimeRestInvokerResponse.ExecutionContext(properties)
    }

    /**
     * Arguments typed SPECIFIED_CLASS are dropped. Each remaining argument becomes a map of code,
     * its type's enum name in lowercase, and an empty value. For example, a type named NUMBER
     * would appear as "number".
     */
    private fun buildArgumentsFromFunction(elementCode: String, profileCode: String?): List<Map<String, String>> {
        val fn = functionFacade.getFunction(
            GetFunctionQuery(elementCode, profileCode, false, pageSize = null, pageNumber = null)
        )
        return fn.arguments
            .filter { it.type != FunctionDataType.SPECIFIED_CLASS }
            .map { arg ->
                mapOf("code" to arg.code, "type" to arg.type.name.lowercase(), "value" to "")
            }
    }

    private fun buildContextFromFlow(
        elementCode: String,
        profileCode: String?
    ): RuntimeRestInvokerResponse.ExecutionContext {
        val flow = flowFacade.getFlow(
            GetFlowQuery(elementCode, profileCode, false, pageSize = null, pageNumber = null)
        )
        // A flow without a body gives an empty property list. Unlike the decision-table case there
        // is no deduplication, so repeated argument names would give repeated properties.
        val properties = (flow.body?.arguments ?: emptyList()).map { arg ->
            RuntimeRestInvokerResponse.ContextProperty.simpleValue(code = arg.name, value = "")
        }
        return RuntimeRestInvokerResponse.ExecutionContext(properties)
    }
}
