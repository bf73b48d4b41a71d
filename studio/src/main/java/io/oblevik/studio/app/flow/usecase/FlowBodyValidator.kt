/*
 * Gathers every rule a flow body breaks into one list and throws once at the end, so a caller sees
 * all errors together. Whole-body rules run first, then each node is checked. Only DOMAIN actions
 * add rules that depend on the profile.
 */
package io.oblevik.studio.app.flow.usecase

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.validation.BusinessValidationException
import io.oblevik.studio.app.validation.ValidationMessage
import io.oblevik.studio.app.validation.ValidationResult
import io.oblevik.studio.domain.flow.ConditionType
import io.oblevik.studio.domain.flow.FlowActionType
import io.oblevik.studio.domain.flow.FlowBody
import io.oblevik.studio.domain.flow.VariableType

/** The rules the create and update tools state for a flow body; every broken rule is one validation error. */
object FlowBodyValidator {
    /**
     * A variable type must equal the lower-case name of a VariableType entry. A condition type,
     * below, must match an entry name exactly.
     */
    private val variableTypes = VariableType.entries.map { it.name.lowercase() }
    private val conditionTypes = ConditionType.entries.map { it.name }

    /** Throws BusinessValidationException listing every broken rule of [body] in a flow of [profileCode]. */
    fun validate(body: FlowBody, profileCode: String?) {
        val errors = mutableListOf<ValidationMessage>()
        // Every call appends one error; nothing is thrown until all the checks have run.
        fun error(code: MessageCode, vararg parameters: Any?) = errors.add(ValidationMessage.error(code, *parameters))
        val ids = body.nodes.map { it.id }
        // The start node must be one of the listed node ids.
        if (body.startNodeId !in ids) error(MessageCode.FLOW_START_NODE_NOT_FOUND, body.startNodeId)
        // Each id seen more than once is reported once; ids a, b, a give one error, for a.
        ids.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.forEach { error(MessageCode.FLOW_DUPLICATE_NODE_ID, it) }
        // At least one variable must be marked returned; a body with no variables fails this.
        if (body.variables.none { it.returned }) error(MessageCode.FLOW_NO_RETURNED_VARIABLE)
        body.variables.filter { it.type !in variableTypes }
            .forEach { error(MessageCode.FLOW_INVALID_VARIABLE_TYPE, it.name, it.type, variableTypes.joinToString("|")) }
        // A node needs exactly one of action and link, so having both or neither is an error.
        body.nodes.forEach { node ->
            if ((node.action == null) == (node.link == null)) error(MessageCode.FLOW_NODE_ACTION_OR_LINK, node.id)
            // A condition with a null type is reported as none.
            node.link?.condition.orEmpty().filter { it.type !in conditionTypes }
                .forEach { error(MessageCode.FLOW_INVALID_CONDITION_TYPE, node.id, it.type ?: "none", conditionTypes.joinToString("|")) }
            // Only DOMAIN actions go on to the next checks; any other node ends here.
            val action = node.action?.takeIf { it.type == FlowActionType.DOMAIN } ?: return@forEach
            if (profileCode == null) error(MessageCode.FLOW_DOMAIN_ACTION_REQUIRES_PROFILE, node.id)
            val parts = action.value.split(':')
            // The value must split on colons into exactly three non-blank parts: a:b:c passes,
            // while a::c and a:b fail.
            if (parts.size != 3 || parts.any { it.isBlank() }) error(MessageCode.FLOW_DOMAIN_ACTION_INVALID_VALUE, node.id, action.value)
        }
        // A body with no broken rule returns normally.
        if (errors.isNotEmpty()) throw BusinessValidationException(ValidationResult(errors))
    }
}
