/*
 * Drives the license registration dialog through its input checks, loading a key file that holds
 * several seats, and two registration paths against a local HTTP server that answers 403. The
 * dialog is built once per test instance on the FX thread, after the registration method is reset
 * to NONE and the stored account is cleared. Messages are read as the content text of every open
 * dialog pane. Windows are closed between checks so that each list holds only the newest message.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import javafx.concurrent.Task
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.DialogPane
import javafx.scene.control.RadioButton
import javafx.scene.control.TextInputControl
import javafx.scene.layout.Pane
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LicenseRegistrationDialogTest {
    /**
     * This initializer runs once per test instance, so each test starts with an unfilled dialog.
     */
    private val dialog = FxTest.run {
        AppSettings.registrationMethod().set(LicenseSource.NONE.name)
        AppSettings.account().clear()
        LicenseRegistrationDialog(Stage().apply { scene = Scene(Pane()) }.scene).apply { prepare() }
    }

    @AfterEach
    fun closeWindows() = FxTest.run { Window.getWindows().toList().forEach { (it as? Stage)?.close() } }

    private fun pane(): DialogPane = dialog.dialogPane

    private fun field(id: String) = pane().lookup("#$id") as TextInputControl

    /**
     * Has no FX thread switch of its own, so callers run it inside FxTest.run.
     */
    private fun messages(): List<String> =
        Window.getWindows().mapNotNull { (it.scene?.root?.lookup(".dialog-pane") as? DialogPane)?.contentText }

    /** Runs register() with these inputs and gives the messages shown and the returned task. */
    private fun register(method: String, email: String, key: String = "") = FxTest.run {
        (pane().lookup("#$method") as RadioButton).isSelected = true
        // Picks the radio button with the given id before filling the fields, so register() takes
        // the path that button selects.
        field("emailField").text = email
        field("licenseField").text = key
        val task = dialog.register()
        messages() to task
    }

    @Test
    fun registerValidation() {
        // A blank email, a malformed one and a missing key each give one message, in that order of
        // checking.
        assertEquals(listOf("Please enter your email."), register("radioLicenseKey", " ").first)
        closeWindows()
        assertEquals(listOf("The email address is not valid."), register("radioLicenseKey", "a@").first)
        closeWindows()
        assertEquals(listOf("Please paste the license key."), register("radioLicenseKey", "a@b.com").first)
        closeWindows()
        // Every field of the key is present, but it is still refused with a message, and
        // register() returns no task.
        val key = "#### LICENSE ####\nid=1\nemail=a@b.com\nedition=PRO\ntype=COMMERCIAL\nupgrades=2099-01-01\nsignature=MEUCIQ==\n#### END ####"
        val (shown, task) = register("radioLicenseKey", "a@b.com", key)
        assertEquals(listOf("This is not a valid license key."), shown)
        assertNull(task)
    }

    @Test
    fun loadFromFileSplitsSeats() {
        val file = File.createTempFile("seats", ".txt")
        // There are two blocks, each ended by the END marker, with a blank line and spaces around
        // the second; the expected text shows the spaces trimmed.
        file.writeText("one\n#### END ####\n\n two \n#### END ####\n")
        // The file chooser is stubbed to return the temp file, and the stub is removed in finally.
        FileChooserHelper.answer = { _, _ -> file }
        try {
            val chosen = FxTest.run {
                // Queued before loadFromFile, so it runs once the seat-choice dialog is open and
                // blocking; it picks seat 2 and presses OK.
                FxTest.later {
                    val choice = Window.getWindows().mapNotNull { it.scene?.root?.lookup(".dialog-pane") as? DialogPane }.single()
                    @Suppress("UNCHECKED_CAST")
                    (choice.lookup(".combo-box") as ComboBox<Int>).value = 2
                    (choice.lookupButton(ButtonType.OK) as Button).fire()
                }
                dialog.loadFromFile()
                field("licenseField").text
            }
            assertEquals("two\n#### END ####\n", chosen)
            // No answer is queued for the single-block file, so it must load without opening the
            // choice dialog; otherwise FxTest.run would time out.
            file.writeText("single\n#### END ####\n")
            assertEquals("single\n#### END ####\n", FxTest.run { dialog.loadFromFile(); field("licenseField").text })
        } finally {
            FileChooserHelper.answer = null
        }
    }

    /** Runs [task] against a local service that refuses, and gives the messages the dialog shows. */
    private fun refused(task: Task<*>?): List<String> {
        // The task runs on a plain thread, waiting at most 20 seconds; messages are then read on
        // the FX thread.
        Thread(task).apply { start() }.join(20_000)
        return FxTest.run { messages() }
    }

    @Test
    fun refusedAccountAndFloatingServerAnswersShown() {
        // Port 0 binds any free port, and each reply names the requested path, so the message
        // shown proves which endpoint was called.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = """{"error": "Refused: ${exchange.requestURI.path}"}""".toByteArray()
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The service URL points at the local server, so the account path is refused at
            // /account/login.
            AppSettings.serviceUrl().set("http://127.0.0.1:${server.address.port}/")
            assertEquals(listOf("Refused: /account/login"), refused(register("radioAccount", "a@b.com").second))
            closeWindows()
            FxTest.run {
                // The floating-server path takes its address from the host and port fields, and
                // contains is used because other messages may also be open.
                field("hostField").text = "127.0.0.1"
                field("portField").text = server.address.port.toString()
            }
            assertTrue(refused(register("radioFLS", "a@b.com").second).contains("Refused: /fls/register"))
        } finally {
            server.stop(0)
            AppSettings.serviceUrl().clear()
        }
    }
}
