/*
 * Exposes row edits on a decision-table matrix as an MCP tool. execute checks the optional profile
 * code and turns the entries argument into an UpdateMatrixRequest of per-row operations. It
 * validates that request, converts it together with the profile and table code into a command for
 * the matrix facade, and returns the result as JSON. The description tells callers to open the
 * table and fetch working-copy row ids first; this class itself calls neither tool.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.matrix.MatrixFacade
import io.oblevik.studio.app.matrix.dto.UpdateMatrixResult
import io.oblevik.studio.app.matrix.`in`.adapter.mvc.UpdateMatrixRequest
import io.oblevik.studio.app.matrix.usecase.MatrixEntryUpdateAction
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.anyArrProp
import io.oblevik.studio.mcp.tools.anyList
import io.oblevik.studio.mcp.tools.enumConstant
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.intOrNull
import io.oblevik.studio.mcp.tools.intProp
import io.oblevik.studio.mcp.tools.mapList
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.objArrProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.validateProfileCode
import tools.jackson.databind.ObjectMapper

class OblevikUpdateDecisionTableMatrix(
    private val facade: MatrixFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {

    /**
     * The action enum in the schema is built from MatrixEntryUpdateAction.entries, so any constant
     * added there is offered to callers without editing this definition.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_update_decision_table_matrix",
        description = """Update decision table (also known as parameter in Oblevik) rows (add, modify, delete).
IMPORTANT: Before calling this tool you must:
  1. Call oblevik_open_decision_table to open the table in the current work session.
  2. Call oblevik_get_decision_table_matrix to get current row ids from the working copy.
Use the ids returned by step 2 for UPDATE and DELETE operations.
That tool returns one page of rows at a time, so pass its `filters` argument to locate the rows
you are about to change instead of paging through the whole matrix.
Each entry requires: action (CREATE/UPDATE/DELETE) and values (array of cell values, one per column in column order).
For UPDATE and DELETE provide the row id. For CREATE leave id null.
Values order must match column order: all input columns first, then output columns.
IMPORTANT: for 'between/ii' matcher columns, provide range as a single string '10 - 20'
(space-dash-space separator), NOT two separate values. Wrong format causes column shift and validation error.""",
        inputSchema = schema(
            "code" to strProp("Decision table code"),
            "entries" to objArrProp(
                "List of row operations",
                "id" to intProp("Id of the row to update or delete; omitted when creating one"),
                "action" to enumProp("What to do with the row. Default: UPDATE",
                    MatrixEntryUpdateAction.entries.map { it.name }),
                "values" to anyArrProp("Row values, one per column, in column order"),
            ),
            "profileCode" to strProp("Optional profile code"),
            required = listOf("code", "entries"),
        ),
    )

    override fun execute(arguments: Map<String, Any?>): String {
        val profileCode = nullOrNotBlank(arguments, "profileCode")
        validateProfileCode(profileCode, getProfilesPort)
        // The profile is checked before the entries are parsed and validated. code is read with
        // notBlank only afterwards, inside the toCommand call.
        val request = validator.validate(buildRequest(arguments))
        val result: UpdateMatrixResult = facade.updateMatrix(request.toCommand(profileCode, notBlank(arguments, "code")))
        return mapper.writeValueAsString(result)
    }

    /**
     * Each map in entries becomes one MatrixEntryUpdateRequest. id stays null when absent, as the
     * description expects for CREATE. A missing action defaults to UPDATE, and a present one is
     * resolved by enumConstant against MatrixEntryUpdateAction.values(). Every cell is converted
     * with toString, and null cells stay null. For example, {"values":[10,"10 - 20",null]} with no
     * id or action yields id null, action UPDATE and values ["10","10 - 20",null].
     */
    private fun buildRequest(arguments: Map<String, Any?>): UpdateMatrixRequest =
        UpdateMatrixRequest(
            entries = mapList(arguments, "entries").map { entry ->
                UpdateMatrixRequest.MatrixEntryUpdateRequest(
                    id = intOrNull(entry, "id"),
                    action = strOrNull(entry, "action")
                        ?.let { enumConstant(MatrixEntryUpdateAction.values(), it, "action") }
                        ?: MatrixEntryUpdateAction.UPDATE,
                    values = anyList(entry, "values").map { it?.toString() },
                )
            },
        )
}
