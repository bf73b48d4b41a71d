/*
 * Implements an MCP tool that rewrites a decision table's structure from tool arguments, using the
 * stored table to fill in anything the caller omits. execute checks the code and profile, then
 * reads the current table, merges it with the arguments in buildRequest and runs the merged
 * request through the validator. After that it opens the table, applies the update through the
 * facade and returns the result as JSON. Input and output levels are built only from the listed
 * columns, and each one inherits its unexposed flags from the current level with the same code.
 */
package io.oblevik.studio.mcp.tools.decisiontable

import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableQuery
import io.oblevik.studio.app.decisiontables.dto.GetDecisionTableResult
import io.oblevik.studio.app.decisiontables.dto.OpenDecisionTableCommand
import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.LevelAction
import io.oblevik.studio.app.decisiontables.`in`.adapter.mvc.UpdateDecisionTableRequest
import io.oblevik.studio.app.decisiontables.usecase.DecisionTableFacade
import io.oblevik.studio.app.profile.out.port.GetProfilesPort
import io.oblevik.studio.mcp.protocol.McpToolDefinition
import io.oblevik.studio.mcp.tools.McpRequestValidator
import io.oblevik.studio.mcp.tools.McpTool
import io.oblevik.studio.mcp.tools.notBlank
import io.oblevik.studio.mcp.tools.nullOrNotBlank
import io.oblevik.studio.mcp.tools.validateProfileCode
import io.oblevik.studio.mcp.tools.strProp
import io.oblevik.studio.mcp.tools.intProp
import io.oblevik.studio.mcp.tools.boolProp
import io.oblevik.studio.mcp.tools.enumProp
import io.oblevik.studio.mcp.tools.objArrProp
import io.oblevik.studio.mcp.tools.strArrProp
import io.oblevik.studio.mcp.tools.schema
import io.oblevik.studio.mcp.tools.str
import io.oblevik.studio.mcp.tools.strOrNull
import io.oblevik.studio.mcp.tools.strList
import io.oblevik.studio.mcp.tools.mapList
import io.oblevik.studio.mcp.tools.intOrNull
import io.oblevik.studio.mcp.tools.boolOr
import io.oblevik.studio.mcp.tools.enumOr
import tools.jackson.databind.ObjectMapper

/**
 * Holds no mutable state, so each execute call depends only on its arguments and on what the
 * facade and profiles port return.
 */
class OblevikUpdateDecisionTable(
    private val facade: DecisionTableFacade,
    private val mapper: ObjectMapper,
    private val validator: McpRequestValidator,
    private val getProfilesPort: GetProfilesPort,
) : McpTool {
    /**
     * The schema marks code, inputs and outputs as required at the top level. Each input column
     * requires code, name and source, and each output column requires code and name. The action
     * enum is built from LevelAction.entries, so adding a constant there adds it to the advertised
     * choices.
     */
    override val definition = McpToolDefinition(
        name = "oblevik_update_decision_table",
        description = """
            Update decision table (also known as parameter in Oblevik) structure (columns, name, description).
            Call oblevik_get_decision_table first to see current columns.
            Include ALL existing columns (action=UPDATE) plus new ones (action=CREATE).
            Columns not listed will be removed.
        """.trimIndent(),
        inputSchema = schema(
            "code"            to strProp("Table code to update"),
            "name"            to strProp("New display name (optional, keeps current if omitted)"),
            "description"     to strProp("Optional description"),
            "inputs"          to objArrProp("Full input column list. Columns not listed will be removed.",
                "code"     to strProp("Column code (current code when renaming with newCode)"),
                "newCode"  to strProp("New code; omit to keep the current code"),
                "name"     to strProp("Column display name"),
                "source"   to strProp("Column source (e.g. domain path or context attribute)"),
                "type"     to strProp("Column type: string, integer, number, date, boolean, datetime, localDate, localDateTime, or the code of an existing dictionary (user-defined type). Default: string."),
                "matcher"  to strProp("Omit for equality (default). 'between/ii' for inclusive [a,b] range, 'between/ie' for [a,b), 'between/ei' for (a,b]; 'in' (scalar vs set), 'not in'; 'contains/all', 'contains/any', 'contains/none' (set vs set); 'text/like' (wildcard *), 'text/regex'. IMPORTANT: for all 'between/*' matchers, matrix values must be a single string '10 - 20' (space-dash-space), NOT two separate values."),
                "index"    to intProp("Column position. Default: position in the list"),
                "union"    to boolProp("Combine multiple matching rows into a set result. Omit to preserve current value."),
                "action"   to enumProp("CREATE or UPDATE", LevelAction.entries.map { it.name }),
                required = listOf("code", "name", "source")),
            "outputs"         to objArrProp("Full output column list. Columns not listed will be removed.",
                "code"   to strProp("Column code (current code when renaming with newCode)"),
                "newCode" to strProp("New code; omit to keep the current code"),
                "name"   to strProp("Column display name"),
                "type"   to strProp("Column type: string, integer, number, date, boolean, datetime, localDate, localDateTime, or the code of an existing dictionary (user-defined type). Default: string."),
                "index"  to intProp("Column position. Default: position in the list"),
                "array"  to boolProp("Output level holds a collection of values. Omit to preserve current value."),
                "blob"   to boolProp("Output level holds binary/large data. Omit to preserve current value."),
                "action" to enumProp("CREATE or UPDATE", LevelAction.entries.map { it.name }),
                required = listOf("code", "name")),
            "matchRequired"   to boolProp("Throw error when no row matches. Omit to keep current value. Set to false to return null instead of an error when no row matches (useful for optional lookups)."),
            "distinct"        to boolProp("Remove duplicate results. Omit to keep current value."),
            "inMemory"        to boolProp("Cache table in memory at startup. Default: true. Omit to keep current value. Set to false only for large or frequently-changing tables."),
            "sorts"           to objArrProp("Output sort order. Omit to preserve current sorts. Pass empty array [] to clear all sorts.",
                "order"          to intProp("0-based sort priority. Default: position in the list"),
                "outputLevelCode" to strProp("Output column code to sort by"),
                "orderDirection"  to strProp("'ascending' or 'descending'"),
                "language"        to strProp("Optional locale for collation (e.g. 'pl')"),
                "sensitive"       to boolProp("Case-sensitive sort. Default: false"),
                "alphanumeric"    to boolProp("Alphanumeric sort. Default: false"),
                required = listOf("outputLevelCode", "orderDirection")),
            "tags"            to strArrProp("Optional tags"),
            "profileCode"     to strProp("Optional profile code"),
            required = listOf("code", "inputs", "outputs"),
        ),
    )

    /**
     * Runs these steps in order: check the profile, read the current table, build and validate the
     * request, open the table, then update. The current table is read before the request is built
     * because buildRequest uses it for every omitted flag, sort and level setting.
     */
    override fun execute(arguments: Map<String, Any?>): String {
        val code        = arguments.notBlank("code")
        val profileCode = arguments.nullOrNotBlank("profileCode")
        // The profile code is checked against the profiles port before any table call, so an
        // unknown profile stops the call before the table is read or changed.
        validateProfileCode(profileCode, getProfilesPort)
        // A failed lookup is reported, so the update never goes ahead on defaults in place of the
        // stored sorts, alias, flags and level settings.
        val current     = facade.getDecisionTable(GetDecisionTableQuery(code, profileCode, false, null, null))
        // Validation runs on the merged request, so it checks values copied from the current table
        // as well as those the caller passed.
        val request     = validator.validate(buildRequest(arguments, current))
        // Called with the same code and profile as the update, after validation succeeds, so a
        // request that fails validation never reaches this call.
        facade.openDecisionTable(OpenDecisionTableCommand(code, profileCode))
        // buildRequest always sets setTagsInAllVersions to null, so null is what is passed on to
        // toCommand here.
        val result = facade.updateDecisionTable(request.toCommand(code, profileCode, request.setTagsInAllVersions))
        // The facade's result is serialized with the injected Jackson mapper, and that JSON string
        // is the tool's reply.
        return mapper.writeValueAsString(result)
    }

    // ------------------------------------------------------------------
    // Build request from MCP arguments (with current table as default)
    // ------------------------------------------------------------------

    private fun buildRequest(arguments: Map<String, Any?>, current: GetDecisionTableResult?) =
        UpdateDecisionTableRequest(
            name            = arguments.strOrNull("name") ?: current?.name ?: arguments.str("code"),
            description     = arguments.strOrNull("description"),
            matchRequired   = arguments.resolveBoolean("matchRequired", default = true, current = current?.matchRequired),
            distinct        = arguments.resolveBoolean("distinct", default = false, current = current?.distinct),
            inMemory        = arguments.resolveBoolean("inMemory", default = true, current = current?.inMemory),
            externalSource     = current?.externalSource ?: false,
            useDomainYaml      = false,
            input           = UpdateDecisionTableRequest.UpdateDecisionTableInput(
                levels = arguments.parseInputLevels(current),
            ),
            output          = UpdateDecisionTableRequest.UpdateDecisionTableOutput(
                levels = arguments.parseOutputLevels(current),
                sorts  = arguments.resolveSorts(current),
            ),
            alias              = current?.alias ?: false,
            masterName         = current?.masterName,
            aliases            = emptyList(),
            userDefinedType    = current?.userDefinedType ?: false,
            tags            = arguments.strList("tags").toSet().takeIf { it.isNotEmpty() },
            setTagsInAllVersions = null,
        )

    /**
     * Uses three tiers. If the key is present, the argument is read with boolOr using the schema
     * default as fallback. If the key is absent, the stored value is kept, and if there is none
     * the default is used. For example, with inMemory omitted and stored false, the result is
     * false; with no stored table, it is true.
     */
    private fun Map<String, Any?>.resolveBoolean(key: String, default: Boolean, current: Boolean?) =
        if (containsKey(key)) boolOr(key, default) else current ?: default

    /**
     * An absent sorts key keeps the stored sorts. A present key replaces them completely, so an
     * empty array yields an empty list and clears every sort, matching the schema text.
     */
    private fun Map<String, Any?>.resolveSorts(current: GetDecisionTableResult?): List<UpdateDecisionTableRequest.Sort> {
        // Copies each stored sort field by field into the request type. If there is no current
        // table or it has no sorts, the result is an empty list.
        if (!containsKey("sorts")) return current?.output?.sorts?.map {
            UpdateDecisionTableRequest.Sort(it.order, it.outputLevelCode, it.orderDirection, it.language, it.sensitive, it.alphanumeric)
        } ?: emptyList()
        // The list position is the fallback priority. For example, [{outputLevelCode:"price"},
        // {outputLevelCode:"name", order:5}] gives orders 0 and 5. Explicit orders are not checked
        // for gaps or duplicates here.
        return mapList("sorts").mapIndexed { idx, s ->
            UpdateDecisionTableRequest.Sort(
                order           = s.intOrNull("order") ?: idx,
                outputLevelCode = s.str("outputLevelCode"),
                orderDirection  = s.str("orderDirection"),
                language        = s.strOrNull("language"),
                sensitive       = s.boolOr("sensitive", false),
                alphanumeric    = s.boolOr("alphanumeric", false),
            )
        }
    }

    /**
     * Each input column is matched to a stored level by its current code, not by newCode, so a
     * renamed column still inherits its stored settings. reverseMatcher is not in the schema, so
     * it always comes from the matched level, or false for a new column. union takes the argument
     * first, then the stored value, then false.
     */
    private fun Map<String, Any?>.parseInputLevels(current: GetDecisionTableResult?) =
        mapList("inputs").mapIndexed { idx, col ->
            val cur          = current?.input?.levels?.find { it.code == col.str("code") }
            // The same value is used for the lookup above and for code, so code always names the
            // column as it is stored now.
            val originalCode = col.str("code")
            // Falls back to type "string", to the list position as index, and to action UPDATE. A
            // column without action is therefore sent as an update even if no stored level has
            // that code.
            UpdateDecisionTableRequest.UpdateDecisionTableInputLevel(
                code             = originalCode,
                name             = col.str("name"),
                type             = col.strOrNull("type") ?: "string",
                source           = col.str("source"),
                matcher          = col.strOrNull("matcher"),
                index            = col.intOrNull("index") ?: idx,
                reverseMatcher   = cur?.reverseMatcher ?: false,
                union            = col.boolOr("union", cur?.union ?: false),
                newCode          = col.strOrNull("newCode") ?: originalCode,
                action           = col.enumOr("action", LevelAction.UPDATE),
            )
        }

    /**
     * Mirrors parseInputLevels for output columns. The lookup by current code carries the stored
     * blob and array flags forward when the caller omits them, and new columns get false for both.
     */
    private fun Map<String, Any?>.parseOutputLevels(current: GetDecisionTableResult?) =
        mapList("outputs").mapIndexed { idx, col ->
            val cur          = current?.output?.levels?.find { it.code == col.str("code") }
            // This code is sent both as code and, when newCode is absent, as newCode. Equal values
            // therefore mean the column keeps its name.
            val originalCode = col.str("code")
            // Output levels have no source, matcher or union fields. type, index, newCode and
            // action fall back the same way as for inputs.
            UpdateDecisionTableRequest.UpdateDecisionTableOutputLevel(
                code    = originalCode,
                name    = col.str("name"),
                type    = col.strOrNull("type") ?: "string",
                index   = col.intOrNull("index") ?: idx,
                blob    = col.boolOr("blob", cur?.blob ?: false),
                array   = col.boolOr("array", cur?.array ?: false),
                newCode = col.strOrNull("newCode") ?: originalCode,
                action  = col.enumOr("action", LevelAction.UPDATE),
            )
        }

}
