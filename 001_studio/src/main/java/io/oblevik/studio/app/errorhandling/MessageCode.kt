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

    // profiles, context and domain definition
    PROFILE_CODE_INVALID,
    PROFILE_ALREADY_EXISTS,
    WORK_SESSION_OPEN,
    ELEMENT_ALREADY_EXISTS,
    CONTEXT_TYPE_NOT_FOUND,
    CONTEXT_TYPE_ALREADY_EXISTS,
    CONTEXT_TYPE_IN_USE,
    CONTEXT_ROOT_TYPE_NOT_DELETABLE,
    CONTEXT_ATTRIBUTE_TYPE_UNKNOWN,
    CONTEXT_MULTI_VALUE_NOT_ALLOWED,
    CONTEXT_DESCRIPTION_INVALID,
    DOMAIN_TYPE_NOT_FOUND,
    DOMAIN_ROOT_TYPE_NOT_DELETABLE,

    // domain configuration and regions
    DOMAIN_CODE_INVALID,
    DOMAIN_ELEMENT_NOT_FOUND,
    DOMAIN_COLLECTION_NOT_FOUND,
    DOMAIN_ELEMENT_ALREADY_EXISTS,
    DOMAIN_ATTRIBUTE_NOT_FOUND,
    DOMAIN_ROOT_ELEMENT_FIXED,
    REGION_NOT_FOUND,
    REGION_VERSION_NOT_FOUND,

    // test cases and test runs

    // snapshots and utility tools
}
