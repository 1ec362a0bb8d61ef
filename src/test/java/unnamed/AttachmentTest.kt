/*
 * Exercises the attachment dialogs against one workspace target built from a project with a single
 * two-column table. UI steps run on the FX thread through FxTest.run. Results that arrive
 * asynchronously, such as the generated schema script or a streamed answer, are polled with
 * waitFor. The AfterEach clears the file chooser answer and closes every open stage, so dialogs
 * from one test don't reach the next. The ask-mode test starts a local HTTP server that echoes the
 * posted form back as server-sent events.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import com.wisecoders.dbschema.diagram.model.TreeSelection
import com.wisecoders.dbschema.schema.Project
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import javafx.scene.control.ListView
import javafx.scene.control.RadioButton
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AttachmentTest {
    private val project = Project("p").apply {
        schema("s").createTable("t").apply { createColumn("id", "int"); createColumn("name", "varchar(20)") }
    }
    /**
     * Created on the FX thread for each test instance; dialog() and the assertions all read this
     * same target.
     */
    private val target = FxTest.run { Workspace(project, null).attachmentTarget()!! }

    @AfterEach
    fun closeWindows() = FxTest.run {
        FileChooserHelper.answer = null
        Window.getWindows().toList().forEach { (it as? Stage)?.close() }
    }

    private fun dialog(text: String?) = FxTest.run {
        // prepare plus applyCss makes the nodes findable by id and style class through lookup.
        AttachmentDialog(target.getWorkspace(), text).apply { prepare(); dialogPane.applyCss() }
    }

    private fun waitFor(what: () -> String, until: (String) -> Boolean): String {
        // Up to 200 polls 50 ms apart, about ten seconds; each read runs on the FX thread. If
        // nothing matches, the last read is returned so the caller's assertion shows it.
        repeat(200) { FxTest.run(what).let { if (until(it)) return it }; Thread.sleep(50) }
        return FxTest.run(what)
    }

    @Test
    fun removeDropsTheSelectedAttachment() = FxTest.run {
        target.addAttachment("first")
        target.addAttachment("second")
        // remove works on the list's default selection, which here is expected to be the first
        // entry.
        AttachmentListDialog(target).apply { prepare() }.remove()
        assertEquals(listOf("second"), target.attachments())
    }

    @Test
    fun blankFileIsRefusedAndTextFileAttached() {
        val blank = File.createTempFile("blank", ".txt").apply { writeText(" \n ") }
        val text = File.createTempFile("text", ".sql").apply { writeText("SELECT 1\n") }
        FxTest.run {
            val list = AttachmentListDialog(target).apply { prepare() }
            // The hook hands back a fixed file instead of showing a chooser. The whitespace-only
            // file adds nothing, and the SQL file is attached without its trailing newline.
            FileChooserHelper.answer = { _, _ -> blank }
            list.openFile()
            assertEquals(emptyList<String>(), target.attachments())
            FileChooserHelper.answer = { _, _ -> text }
            list.openFile()
            assertEquals(listOf("SELECT 1"), target.attachments())
        }
    }

    @Test
    fun okAttachesAndBlankTextIsRefused() {
        val blank = dialog("  ")
        // Whitespace-only text keeps the dialog open.
        FxTest.run { assertEquals(DialogResult.DO_NOT_CLOSE, blank.apply()) }
        val d = dialog(" some text ")
        FxTest.run {
            (d.dialogPane.lookup("#modeAttachOnly") as RadioButton).isSelected = true
            // In attach-only mode OK closes the dialog and stores the text trimmed of its outer
            // spaces.
            assertEquals(DialogResult.CLOSE, d.apply())
            assertEquals(listOf("some text"), target.attachments())
        }
    }

    @Test
    fun schemaScriptOfSelectedTables() {
        val table = project.tables().single()
        val d = FxTest.run { AttachmentDialog(target.getWorkspace(), TreeSelection(listOf(table))) }
        // The script is filled in asynchronously, so the test waits until the text area is
        // non-empty.
        val script = waitFor({ d.textArea.text.orEmpty() }) { it.isNotEmpty() }
        assertTrue(script.startsWith("CREATE TABLE t (\n    id int,\n    name varchar(20)\n);"), script)
    }

    /**
     * Against the text "SELECT 1", only the third template's "select" matches, ignoring case. It
     * is expected first and selected, with the other two after it in their saved order.
     */
    private val templates = listOf(TemplateItem("A?", "zzz"), TemplateItem("B?", ""), TemplateItem("C?", "select"))

    @Test
    fun matchingTemplatesComeFirstAndTheFirstIsSelected() {
        TemplateStore.save(templates)
        val list = dialog("SELECT 1").dialogPane.lookup(".list-view") as ListView<*>
        FxTest.run {
            assertEquals(listOf("C?", "A?", "B?"), list.items.map { (it as TemplateItem).prompt() })
            assertEquals("C?", (list.selectionModel.selectedItem as TemplateItem).prompt())
        }
    }

    @Test
    fun okInAskModeStreamsTheAnswerIntoThePanel() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler splits the URL-encoded body into key/value pairs and sends each pair as one
        // SSE data event, flushing after each.
        server.createContext("/ask") { ex ->
            val form = ex.requestBody.readBytes().decodeToString().split('&')
                .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            // A length of 0 sends the body chunked, with no length known up front.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out ->
                form.forEach { (k, v) -> out.write("data: $k=$v;\n\n".toByteArray()); out.flush() }
            }
        }
        server.start()
        try {
            PreferenceStore.getInstance().set(AttachmentTarget.URL_KEY, "http://127.0.0.1:${server.address.port}/ask")
            TemplateStore.save(templates)
            val d = dialog("SELECT 1")
            FxTest.run { assertEquals(DialogResult.CLOSE, d.apply()) }
            val answer = waitFor({ target.answerArea.text }) { it.endsWith("SELECT 1;") }
            // The panel gathers each event's data in order: the selected template's prompt as
            // question, then the dialog text as attachment.
            assertEquals("question=C?;attachment=SELECT 1;", answer)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
