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
    DECISION_TABLE_NOT_FOUND,
    DECISION_TABLE_ALREADY_EXISTS,
    DECISION_TABLE_UNKNOWN_LEVEL_TYPE,
    DECISION_TABLE_UNKNOWN_MATCHER,
    DECISION_TABLE_DUPLICATE_LEVEL_CODE,
    DECISION_TABLE_LEVEL_NOT_FOUND,
    DECISION_TABLE_LEVEL_ALREADY_EXISTS,
    DECISION_TABLE_DICTIONARY_WITH_INPUTS,
    DECISION_TABLE_SORT_UNKNOWN_LEVEL,
    DECISION_TABLE_MASTER_NOT_FOUND,
    MATRIX_TABLE_NOT_OPEN,
    MATRIX_READ_ONLY,
    MATRIX_ROW_NOT_FOUND,
    MATRIX_ROW_VALUES_COUNT,
    MATRIX_INVALID_CELL_VALUE,

    // flows

    // profiles, context and domain definition

    // domain configuration and regions

    // test cases and test runs

    // snapshots and utility tools
}
