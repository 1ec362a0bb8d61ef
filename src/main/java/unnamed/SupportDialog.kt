/*
 * Collects a subject and a message for the support address and hands them to the mail client. Send
 * builds a mailto address from both fields, opens it through BrowserLauncher and closes the dialog
 * itself.
 */
package unnamed

import java.net.URLEncoder
import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.stage.Window

/** A message to the support team; Send hands it to the mail client as a `mailto:` address. */
class SupportDialog(window: Window?) : BaseDialog(window) {

    private val subject = rx.textField("subject")
    private val message = rx.textArea("message").apply { isWrapText = true; prefRowCount = 10 }

    fun subject(text: String): SupportDialog = apply { subject.text = text }

    override fun createContentPane(): Node {
        // Lets the message row take the extra height when the dialog grows.
        GridPane.setVgrow(message, Priority.ALWAYS)
        return GridPane().configure().columns(PREFERRED, FILL).withPadding(12.0)
            .place(rx.label("to"), "0,0,l,c").place(Label(ProductInfo.supportEmail()), "1,0,l,c")
            .place(rx.label("subjectLabel"), "0,1,l,c").place(subject, "1,1,f,c")
            .place(rx.label("messageLabel"), "0,2,l,t").place(message, "1,2,f,f")
    }

    override fun createButtons() {
        addActionButton("send", ButtonBar.ButtonData.OK_DONE)
        addCancelButton()
    }

    /** The message as a `mailto:` address for the mail client. */
    fun mailtoUrl(): String {
        // URLEncoder writes a space as '+', which a mail client would show as it is, so '+'
        // becomes %20; a typed '+' is already %2B, so "a b+c" ends as "a%20b%2Bc".
        fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")
        return "mailto:${ProductInfo.supportEmail()}?subject=${encode(subject.text)}&body=${encode(message.text)}"
    }

    @ActionBinding
    fun send() {
        BrowserLauncher.openUrl(dialogScene(), mailtoUrl())
        // The dialog closes as soon as the mail client has the message.
        close()
    }

    override fun apply(): DialogResult = DialogResult.CLOSE
}
