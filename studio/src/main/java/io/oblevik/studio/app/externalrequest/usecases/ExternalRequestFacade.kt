package io.oblevik.studio.app.externalrequest.usecases

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.exception.StudioException
import io.oblevik.studio.app.externalrequest.dto.RuntimeRestInvokerCommand
import io.oblevik.studio.app.externalrequest.`in`.adapter.mvc.RuntimeRestInvokerResponse
import io.oblevik.studio.app.externalrequest.`in`.adapter.mvc.RuntimeRestInvokerResponse.ContextProperty
import io.oblevik.studio.app.worksession.repository.WorkSessionStore
import org.springframework.stereotype.Service

/** Builds sample requests for the Oblevik Runtime REST API; nothing is called. */
@Service
class ExternalRequestFacade(private val workSessions: WorkSessionStore) {
    /** The request calling the command's elements, each of which must exist (else ELEMENT_NOT_FOUND), with its arguments as context. */
    fun runtimeRestInvokerUseCase(command: RuntimeRestInvokerCommand): RuntimeRestInvokerResponse {
        val calls = command.elements.map {
            workSessions.repository(it.type)?.find(command.profileCode, it.code) ?: throw StudioException(MessageCode.ELEMENT_NOT_FOUND, it.type, it.code)
            RuntimeRestInvokerResponse.ElementCall(it.code, it.type, it.gitVersion)
        }
        val context = RuntimeRestInvokerResponse.ExecutionContext(command.arguments.map { ContextProperty.simpleValue(it.code, it.value) })
        return RuntimeRestInvokerResponse(command.profileCode, calls, context)
    }
}
