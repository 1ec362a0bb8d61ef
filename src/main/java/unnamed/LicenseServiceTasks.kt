package unnamed

import com.wisecoders.dbschema.sys.licensing.api_clients.activation.model.ActivationResponse
import com.wisecoders.dbschema.sys.licensing.api_clients.activation.model.ErrorActivationResponse
import com.wisecoders.dbschema.sys.licensing.api_clients.activation.model.SuccessActivationResponse
import com.wisecoders.dbschema.sys.licensing.states.LicensedFloatingState
import java.io.IOException
import java.net.Authenticator
import java.net.PasswordAuthentication
import java.net.ProxySelector
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import javafx.concurrent.Task

/** The service refused a request; the message is its answer. */
class LicenseServiceException(message: String) : IOException(message)

/**
 * Calls the license, account and floating-license services: form posts answered by a flat JSON
 * object, with an "error" field when refused. The address is the setting [AppSettings.serviceUrl].
 */
object LicenseService {
    /** A client per request, so each request has the current proxy settings. */
    private val client: HttpClient get() =
        HttpClient.newBuilder().proxy(ProxySelector.getDefault() ?: HttpClient.Builder.NO_PROXY)
            .apply { ProxySettings.httpLogin()?.let { authenticator(proxyLogin(it)) } }
            .connectTimeout(Duration.ofSeconds(10)).build()

    /** Answers the HTTP proxy's request for a login; the service itself gets none. */
    private fun proxyLogin(login: Socks5Credentials) = object : Authenticator() {
        override fun getPasswordAuthentication() =
            PasswordAuthentication(login.username, login.password.toCharArray()).takeIf { requestorType == RequestorType.PROXY }
    }

    fun url(path: String): String = AppSettings.serviceUrl().get().trimEnd('/') + "/" + path

    /** The answer's fields; a refusal throws [LicenseServiceException] with the service's error. */
    fun post(url: String, params: Map<String, String>): Map<String, String> {
        fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8)
        val form = params.entries.joinToString("&") { encode(it.key) + "=" + encode(it.value) }
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        val fields = fields(response.body())
        if (response.statusCode() !in 200..299 || fields.containsKey("error")) {
            throw LicenseServiceException(fields["error"] ?: "The license service answered with HTTP ${response.statusCode()}.")
        }
        return fields
    }

    /** The string, number and boolean fields of a flat JSON object. */
    fun fields(json: String): Map<String, String> =
        Regex("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))").findAll(json).associate { m ->
            m.groupValues[1] to (m.groups[2]?.value?.let(::unescape) ?: m.groupValues[3])
        }

    private fun unescape(text: String) =
        Regex("\\\\(.)").replace(text) { if (it.groupValues[1] == "n") "\n" else it.groupValues[1] }

    /** Stores the key of an account's answer, closes [dialog] and refreshes the license views. */
    fun registerAccountLicense(dialog: LicenseRegistrationDialog, answer: Map<String, String>, email: String) {
        LicenseStore.getInstance().storeKey(answer["license"] ?: throw LicenseServiceException("The answer holds no license."))
        AppSettings.registrationMethod().set(LicenseSource.ACCOUNT.name)
        AppSettings.account().set(email)
        dialog.rx.showMessage(dialog.dialogScene(), "registrationSucceed")
        dialog.close()
        LicensedSceneBase.refreshLicenseViews()
    }
}

/** A license service call whose refusal or failure is shown in [dialog]. */
abstract class LicenseServiceTask(protected val dialog: LicenseRegistrationDialog) : Task<Map<String, String>>() {
    init {
        setOnSucceeded { runCatching { succeeded(value) }.onFailure { dialog.showError(it.message ?: it.toString()) } }
        setOnFailed { dialog.showError(exception.message ?: exception.toString()) }
    }

    abstract fun succeeded(answer: Map<String, String>)
}

/** Asks the account service to mail a login code to [email]; a pending login asks for that code. */
class EmailLoginTask(dialog: LicenseRegistrationDialog, private val email: String) : LicenseServiceTask(dialog) {
    override fun call() = LicenseService.post(LicenseService.url("account/login"), mapOf("email" to email, "installation" to AppSettings.installationId()))

    override fun succeeded(answer: Map<String, String>) {
        if (answer["status"] == "pending") dialog.showValidationCodeDialog(answer.getValue("licenseId").toLong(), answer["instanceId"])
        else LicenseService.registerAccountLicense(dialog, answer, email)
    }
}

/** Sends the mailed validation [code]; the answer holds the account's license. */
class ValidationCodeTask(dialog: LicenseRegistrationDialog, private val licenseId: Long, private val code: String) : LicenseServiceTask(dialog) {
    override fun call() = LicenseService.post(LicenseService.url("account/validate"), mapOf("licenseId" to licenseId.toString(), "code" to code))

    override fun succeeded(answer: Map<String, String>) = LicenseService.registerAccountLicense(dialog, answer, AppSettings.email().get())
}

/** Downloads the license of the registered account again. */
class LicenseDownloadTask(dialog: LicenseRegistrationDialog) : LicenseServiceTask(dialog) {
    override fun call() = LicenseService.post(LicenseService.url("account/license"), mapOf("email" to AppSettings.account().get()))

    override fun succeeded(answer: Map<String, String>) = LicenseService.registerAccountLicense(dialog, answer, AppSettings.account().get())
}

/** Asks the floating license server at [host]:[port] for a seat; its answer is a floating key. */
class FlsRegistrationTask(private val host: String, private val port: String, private val email: String, dialog: LicenseRegistrationDialog) :
    LicenseServiceTask(dialog) {
    override fun call() = LicenseService.post("http://$host:$port/fls/register", mapOf("email" to email, "installation" to AppSettings.installationId()))

    override fun succeeded(answer: Map<String, String>) {
        val license = LicenseManager.getInstance().licenses.parse(answer["license"] ?: throw LicenseServiceException("The answer holds no license."))
        if (license !is FloatingLicense) throw LicenseServiceException("The server sent no floating license.")
        AppSettings.flsHost().set(host)
        AppSettings.flsPort().set(port)
        AppSettings.email().set(email)
        AppSettings.registrationMethod().set(LicenseSource.ON_PREMISE_FLS.name)
        LicenseStore.getInstance().state = LicensedFloatingState(license.type, "$host:$port")
        dialog.rx.showMessage(dialog.dialogScene(), "registrationSucceed")
        dialog.close()
        LicensedSceneBase.refreshLicenseViews()
    }
}

/**
 * Activates a key online: a refusal gives an [ErrorActivationResponse], an unreachable service
 * [onFailure].
 */
class ActivationTask(
    private val licenseText: String,
    private val license: License,
    private val installationId: String,
    private val email: String,
    onSuccess: (ActivationResponse) -> Unit,
    onFailure: (Throwable) -> Unit,
) : Task<ActivationResponse>() {
    init {
        setOnSucceeded { onSuccess(value) }
        setOnFailed { onFailure(exception) }
    }

    override fun call(): ActivationResponse = try {
        LicenseService.post(
            LicenseService.url("activation"),
            mapOf("licenseId" to license.licenseId(), "installation" to installationId, "email" to email, "key" to licenseText)
        )
        SuccessActivationResponse()
    } catch (e: LicenseServiceException) {
        ErrorActivationResponse(e.message.orEmpty())
    }
}
