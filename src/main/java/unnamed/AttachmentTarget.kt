package unnamed

import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.sse.ServerSentEvent
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.scene.control.TextArea
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/**
 * The project window's AI panel: a question field, the answer and the texts attached to the
 * questions. [askQuestion] posts the question and the attachments to the AI service (preference
 * [URL_KEY]) and streams its server-sent events into the answer. Attaching and asking (the button
 * and Enter) are off while an answer streams.
 */
class AttachmentTarget(private val workspace: Workspace) : VBox() {

    private val rx = ActionRegistry(AttachmentTarget::class, this)
    private val attachments = FXCollections.observableArrayList<String>()
    private val attachEnabled = SimpleBooleanProperty(true)
    private val questionField = rx.textField("question")
    private val attachmentsButton = rx.button("showAttachments")
    internal val answerArea = TextArea().apply {
        isEditable = false
        isWrapText = true
    }

    init {
        rx.flag("flagIdle") { attachEnabled.get() }
        attachEnabled.addListener { _, _, _ -> rx.refresh() }
        attachments.addListener(ListChangeListener { updateAttachmentsButton() })
        updateAttachmentsButton()
        questionField.setOnAction { if (attachEnabled.get()) askQuestion(null) }
        HBox.setHgrow(questionField, Priority.ALWAYS)
        VBox.setVgrow(answerArea, Priority.ALWAYS)
        prefWidth = 320.0
        withSpacing().withPadding().withChildren(
            rx.label("title"),
            attachmentsButton,
            answerArea,
            HBox().withSpacing().withChildren(questionField, rx.button("ask")),
        )
    }

    fun getWorkspace(): Workspace = workspace

    fun attachments(): ObservableList<String> = attachments

    fun attachEnabledProperty(): BooleanProperty = attachEnabled

    /** Attaches the text, trimmed. */
    fun addAttachment(text: String) {
        attachments.add(text.trim())
    }

    private fun updateAttachmentsButton() {
        attachmentsButton.text = rx.text("attachmentsCount.text", attachments.size)
    }

    @ActionBinding
    fun showAttachments() {
        AttachmentListDialog(this).showDialog()
    }

    @ActionBinding(flag = "flagIdle")
    fun ask() = askQuestion(null)

    /**
     * Asks [prompt], or the question field's text when it is null, with the current attachments;
     * the answer replaces the previous one as it streams in. A blank question asks nothing.
     */
    fun askQuestion(prompt: String?) {
        val question = prompt ?: questionField.text
        if (question.isNullOrBlank()) return
        questionField.text = question
        answerArea.clear()
        attachEnabled.set(false)
        val form = Parameters.build {
            append("question", question)
            attachments.forEach { append("attachment", it) }
        }
        val serviceUrl = PreferenceStore.getInstance().get(URL_KEY, DEFAULT_URL)
        val producer = SseConnectProducer(clients) {
            url(serviceUrl)
            method = HttpMethod.Post
            setBody(FormDataContent(form))
        }
        scope.launch {
            try {
                channelFlow<Any> { producer.startCollect(this) }.collect { event ->
                    val data = (event as ServerSentEvent).data
                    if (data != null) Platform.runLater { answerArea.appendText(data) }
                }
            } catch (e: Exception) {
                log.debug(e) { "asking $serviceUrl failed" }
                Platform.runLater { rx.showError(scene, e) }
            } finally {
                Platform.runLater { attachEnabled.set(true) }
            }
        }
    }

    companion object {
        /** The preference naming the AI service's URL. */
        const val URL_KEY = "ai.url"
        const val DEFAULT_URL = "http://127.0.0.1:8765/ask"

        private val clients = SseClientHolder()
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val log = Log(org.apache.logging.log4j.LogManager.getLogger(AttachmentTarget::class.java))
    }
}
