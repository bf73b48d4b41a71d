package io.oblevik.studio.app.errorhandling

/** Codes of every error the application reports; each has its text in messages.properties. */
enum class MessageCode {
    INTERNAL_ERROR,
    INVALID_BODY,
    VALIDATION_ERROR,
    MUST_BE_NOT_BLANK,
    MUST_BE_NULL_OR_NOT_BLANK,
    MUST_BE_NOT_NULL,
    MUST_BE_OF_TYPE,
    MUST_BE_ONE_OF,
    UNKNOWN_ARGUMENT,
    UNKNOWN_ARGUMENT_SUGGESTION,
    PROFILE_NOT_FOUND,
    MATRIX_UNKNOWN_FILTER_LEVEL,
    ELEMENT_NOT_FOUND,
    TAG_NOT_FOUND,
    IMPORT_FILE_INVALID,

    // functions and work sessions

    // decision tables and matrix

    // flows
    FLOW_NOT_FOUND,
    FLOW_ALREADY_EXISTS,
    FLOW_START_NODE_NOT_FOUND,
    FLOW_DUPLICATE_NODE_ID,
    FLOW_NODE_ACTION_OR_LINK,
    FLOW_NO_RETURNED_VARIABLE,
    FLOW_INVALID_VARIABLE_TYPE,
    FLOW_INVALID_CONDITION_TYPE,
    FLOW_DOMAIN_ACTION_REQUIRES_PROFILE,
    FLOW_DOMAIN_ACTION_INVALID_VALUE,

    // profiles, context and domain definition

    // domain configuration and regions

    // test cases and test runs

    // snapshots and utility tools
}
