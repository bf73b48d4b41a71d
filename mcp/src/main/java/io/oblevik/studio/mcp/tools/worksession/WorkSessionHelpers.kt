/*
 * Shared builders for the work-session tools: a query for the caller's open sessions, and the
 * payload returned while confirmation is pending.
 */
package io.oblevik.studio.mcp.tools.worksession

import io.oblevik.studio.app.worksession.dto.GetWorkSessionListingQuery
import io.oblevik.studio.app.worksession.dto.GetWorkSessionListingResult
import io.oblevik.studio.domain.commons.Status
import org.springframework.data.domain.PageRequest

/**
 * PageRequest.of(0, Int.MAX_VALUE) asks for every match in a single page.
 */
fun openSessionsQuery(currentUserName: String?) = GetWorkSessionListingQuery(
    filters = GetWorkSessionListingQuery.Filters(
        null,
        Status.OPEN,
        currentUserName,
        null,
        null,
        null,
        null,
        true,
    ),
    pageable = PageRequest.of(0, Int.MAX_VALUE),
)

/**
 * With two sessions and action "reject", the message reads: Found 2 open session(s). Call again
 * with confirmed=true to reject.
 */
fun confirmationRequired(listing: GetWorkSessionListingResult, action: String) = mapOf(
    "confirmationRequired" to true,
    "message" to "Found ${listing.sessions.size} open session(s). Call again with confirmed=true to $action.",
    "sessions" to listing.sessions.map { mapOf("id" to it.id, "description" to it.description) },
)
