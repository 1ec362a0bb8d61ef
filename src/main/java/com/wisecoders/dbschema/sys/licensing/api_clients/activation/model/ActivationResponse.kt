package com.wisecoders.dbschema.sys.licensing.api_clients.activation.model

/** The license service's answer to a key activation. */
sealed class ActivationResponse

class SuccessActivationResponse : ActivationResponse()

/** The service refused the activation; [message] is its reason. */
class ErrorActivationResponse(private val message: String) : ActivationResponse() {
    fun message(): String = message
}
