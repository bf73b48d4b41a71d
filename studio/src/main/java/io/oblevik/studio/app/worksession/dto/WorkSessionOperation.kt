package io.oblevik.studio.app.worksession.dto

/** What a work session, or one history event, did to an element. */
enum class WorkSessionOperation { CREATE, UPDATE, DELETE }
