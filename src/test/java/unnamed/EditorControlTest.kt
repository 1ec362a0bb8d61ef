/*
 * Drives EditorControl by firing synthetic key and mouse events at it in a real, shown stage, then
 * checks text, caret, selection, clipboard, dialogs and popups. Caret positions print as
 * line:column, both zero-based. Most tests run wholly on the FX thread. The completion test first
 * waits off it for focus, then runs its steps in separate FxTest.run blocks. Each test hides its
 * window at the end.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Schema
import javafx.event.Event
import javafx.scene.Scene
import javafx.scene.control.ScrollPane
import javafx.scene.input.Clipboard
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditorControlTest {

    private fun editor(text: String, editable: Boolean = true): EditorControl {
        val editor = EditorControl(text, editable)
        // Showing the stage and then applying CSS and layout creates the skin nodes and gives
        // paging a real height before any key arrives.
        Stage().apply { scene = Scene(StackPane(editor), 400.0, 200.0); show() }
        editor.scene.root.applyCss()
        editor.scene.root.layout()
        editor.requestFocus()
        return editor
    }

    private fun EditorControl.key(code: KeyCode, shift: Boolean = false, ctrl: Boolean = false, alt: Boolean = false) =
        Event.fireEvent(this, KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, ctrl, alt, false))

    private fun EditorControl.type(text: String) = text.forEach {
        // One KEY_TYPED per character, the path by which text is inserted.
        Event.fireEvent(this, KeyEvent(KeyEvent.KEY_TYPED, it.toString(), "", KeyCode.UNDEFINED, false, false, false, false))
    }

    private fun EditorControl.caretAt() = model().caret().toString()

    private fun EditorControl.close() = scene.window.hide()

    @Test
    fun typingTabShiftTabAndEnter() = FxTest.run {
        val e = editor("")
        e.type("ab")
        e.key(KeyCode.TAB)
        e.key(KeyCode.ENTER)
        e.type("c")
        // With no selection, Tab inserts four spaces after "ab".
        assertEquals("ab    \nc", e.text())
        e.key(KeyCode.A, ctrl = true)
        e.key(KeyCode.TAB)
        // With all text selected, Tab indents every line by four spaces, and Shift+Tab below
        // removes them again.
        assertEquals("    ab    \n    c", e.text())
        e.key(KeyCode.TAB, shift = true)
        assertEquals("ab    \nc", e.text())
        e.close()
    }

    @Test
    fun deleteAndBackspace() = FxTest.run {
        val e = editor("select name from t\nx")
        e.key(KeyCode.END)
        e.key(KeyCode.BACK_SPACE)
        e.key(KeyCode.BACK_SPACE, ctrl = true)
        // END puts the caret after "t". Backspace removes it, Ctrl+Backspace removes "from " back
        // to the previous word start, and Delete at the line end joins the next line.
        assertEquals("select name \nx", e.text())
        e.key(KeyCode.DELETE)
        assertEquals("select name x", e.text())
        e.key(KeyCode.HOME)
        e.key(KeyCode.DELETE)
        e.key(KeyCode.DELETE, shift = true)
        // Delete at the start removes "s". Shift+Delete, with no selection, is expected to leave
        // the text unchanged.
        assertEquals("elect name x", e.text())
        e.close()
    }

    @Test
    fun caretMovesAndShiftSelects() = FxTest.run {
        val e = editor((1..50).joinToString("\n") { "line $it" })
        e.key(KeyCode.RIGHT)
        e.key(KeyCode.RIGHT)
        e.key(KeyCode.END, shift = true)
        assertEquals("ne 1", e.model().selectedText())
        e.key(KeyCode.HOME)
        e.key(KeyCode.DOWN, shift = true)
        // Shift+Down from 0:0 selects the whole first line with its newline and leaves the caret
        // at 1:0.
        assertEquals("line 1\n", e.model().selectedText())
        e.key(KeyCode.LEFT)
        assertEquals("0:6", e.caretAt())
        e.key(KeyCode.RIGHT, ctrl = true)
        e.key(KeyCode.RIGHT, ctrl = true)
        assertEquals("1:4", e.caretAt())
        e.key(KeyCode.LEFT, ctrl = true, shift = true)
        assertEquals("line", e.model().selectedText())
        e.key(KeyCode.RIGHT, ctrl = true)
        val page = e.behavior().pageSize()
        assertTrue(page > 1)
        e.key(KeyCode.PAGE_DOWN)
        // Page Down moves pageSize lines and keeps column 4.
        assertEquals("${1 + page}:4", e.caretAt())
        e.key(KeyCode.PAGE_UP, shift = true)
        // Shift+Page Up selects back one page, so the selection spans exactly page newlines.
        assertEquals(page, e.model().selectedText().count { it == '\n' })
        e.key(KeyCode.END, ctrl = true)
        assertEquals("49:7", e.caretAt())
        e.key(KeyCode.HOME, ctrl = true, shift = true)
        assertEquals(e.text(), e.model().selectedText())
        e.key(KeyCode.UP)
        assertEquals("0:0", e.caretAt())
        // Up on the first line keeps the caret at 0:0 and clears the selection.
        assertFalse(e.model().hasSelection())
        e.close()
    }

    @Test
    fun clipboardSelectAllDuplicateUndoRedo() = FxTest.run {
        val e = editor("abc")
        e.key(KeyCode.A, ctrl = true)
        e.key(KeyCode.C, ctrl = true)
        assertEquals("abc", Clipboard.getSystemClipboard().string)
        e.key(KeyCode.END)
        e.key(KeyCode.V, ctrl = true)
        assertEquals("abcabc", e.text())
        e.key(KeyCode.Z, ctrl = true)
        // Ctrl+Z undoes the paste; Ctrl+Y and Ctrl+Shift+Z both redo it.
        assertEquals("abc", e.text())
        e.key(KeyCode.Y, ctrl = true)
        assertEquals("abcabc", e.text())
        e.key(KeyCode.Z, ctrl = true)
        e.key(KeyCode.Z, ctrl = true, shift = true)
        assertEquals("abcabc", e.text())
        var unconsumed = 0
        // Counts key presses that bubble up to the parent; zero after Ctrl+D shows the editor
        // consumed it.
        e.parent.addEventHandler(KeyEvent.KEY_PRESSED) { unconsumed++ }
        e.key(KeyCode.D, ctrl = true)
        // Ctrl+D duplicates the current line below it.
        assertEquals("abcabc\nabcabc", e.text())
        assertEquals(0, unconsumed)
        e.key(KeyCode.A, ctrl = true)
        e.key(KeyCode.X, ctrl = true)
        assertEquals("", e.text())
        // Cutting all text leaves the editor empty and the clipboard holding it.
        assertEquals("abcabc\nabcabc", Clipboard.getSystemClipboard().string)
        e.close()
    }

    @Test
    fun altBackspaceUndoesAndShiftShortcutUTogglesCase() = FxTest.run {
        val e = editor("select")
        e.type("x")
        e.key(KeyCode.BACK_SPACE, alt = true)
        assertEquals("select", e.text())
        e.key(KeyCode.BACK_SPACE, alt = true, shift = true)
        // Alt+Backspace undoes the typed "x", and Alt+Shift+Backspace redoes it.
        assertEquals("xselect", e.text())
        e.key(KeyCode.A, ctrl = true)
        e.key(KeyCode.U, ctrl = true, shift = true)
        assertEquals("XSELECT", e.text())
        e.key(KeyCode.U, ctrl = true, shift = true)
        // Ctrl+Shift+U flips the selection's case: lower to upper, then back.
        assertEquals("xselect", e.text())
        e.close()
    }

    @Test
    fun findDialogAndF3() = FxTest.run {
        val e = editor("a x a X")
        e.key(KeyCode.F, ctrl = true)
        val dialog = Window.getWindows().first { (it as? Stage)?.title == "Find" }
        // Ctrl+F opens a stage titled "Find"; the search text is set on the editor directly.
        e.searchText = "x"
        e.key(KeyCode.F3)
        e.key(KeyCode.F3)
        // In "a x a X" the search ignores case: two F3 presses reach the "X" at 6..7, leaving the
        // caret at 0:7.
        assertEquals("0:7", e.caretAt())
        e.key(KeyCode.F3, shift = true)
        // Shift+F3 searches backwards and selects the earlier lowercase "x".
        assertEquals("x", e.model().selectedText())
        dialog.hide()
        e.close()
    }

    @Test
    fun readOnlyShowsItsNotification() = FxTest.run {
        // Clears any stored setting for this notice so that it is shown.
        PreferenceStore.getInstance().remove("notify.readOnlyNotification")
        val e = editor("abc", editable = false)
        e.type("x")
        e.key(KeyCode.ENTER)
        e.key(KeyCode.D, ctrl = true)
        assertEquals("abc", e.text())
        // Typing, Enter and Ctrl+D all leave the text unchanged and show the read-only notice
        // instead.
        assertTrue(e.notifications().isShowing())
        assertEquals("This editor is read-only.", e.notifications().text())
        e.close()
    }

    @Test
    fun completionPopupKeys() {
        val project = Project("p")
        val schema: Schema = project.schema("sales")
        schema.createTable("orders").apply { createColumn("order_id", "int"); createColumn("customer_id", "int"); createColumn("total", "int") }
        schema.createTable("customers").apply { createColumn("customer_id", "int"); createColumn("name", "text") }
        val e = FxTest.run { editor("select cus").also { it.behavior().setCompleter(SqlCompleter(project)) } }
        // The window's focus settles after it shows; losing focus closes the list.
        for (i in 1..20) if (!FxTest.run { e.isFocused }) Thread.sleep(100)
        FxTest.run {
            e.key(KeyCode.END)
            // Ctrl+Space at the end of "select cus" opens the popup.
            e.key(KeyCode.SPACE, ctrl = true)
        }
        val popup = e.behavior().completionPopup()
        FxTest.run {
            assertTrue(popup.isShowing)
            e.key(KeyCode.ESCAPE)
            assertFalse(popup.isShowing)
            // Escape closes the popup without moving the caret from the end of the 10-character
            // text.
            assertEquals("0:10", e.caretAt())
            e.key(KeyCode.SPACE, ctrl = true)
        }
        FxTest.run {
            e.type("t")
            assertTrue(popup.isShowing)
            e.key(KeyCode.DOWN)
            e.key(KeyCode.ENTER)
            // Typing while the list is open keeps it open. Down then Enter inserts the chosen
            // entry in place of the typed prefix.
            assertEquals("select customers", e.text())
            assertFalse(popup.isShowing)
            e.model().selectAllText()
            e.model().replaceSelection("select o.tal from orders o", false)
            // Column 10 lies inside "tal", between "t" and "a". Completing replaces the whole
            // word, giving "o.total".
            e.model().caret().moveTo(0, 10)
            e.key(KeyCode.SPACE, ctrl = true)
        }
        FxTest.run {
            e.key(KeyCode.DOWN, shift = true)
            // Shift+Down moves the caret, and the popup closes with it.
            assertFalse(popup.isShowing)
            e.key(KeyCode.SPACE, ctrl = true)
        }
        FxTest.run {
            e.key(KeyCode.TAB)
            // Tab accepts the entry as Enter does.
            assertEquals("select o.total from orders o", e.text())
            e.close()
        }
    }

    @Test
    fun rightKeyMovesTheCaretAfterAClick() = FxTest.run {
        val e = editor("abc\ndef")
        val content = (e.lookup(".scroll-pane") as ScrollPane).content
        // A primary press near the top-left of the content puts the caret at 0:0; the key is then
        // sent to whichever node took focus.
        Event.fireEvent(content, MouseEvent(MouseEvent.MOUSE_PRESSED, 7.0, 7.0, 0.0, 0.0, MouseButton.PRIMARY, 1,
            false, false, false, false, true, false, false, true, false, false, null))
        Event.fireEvent(e.scene.focusOwner, KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.RIGHT, false, false, false, false))
        assertEquals("0:1", e.caretAt())
        e.close()
    }

    @Test
    fun sorterRanksAndDropsDuplicates() {
        val table = Project("p").schema("s").createTable("name")
        val items = listOf(
            CompletionItem("SELECT", CompletionKind.KEYWORD),
            CompletionItem("first_name", CompletionKind.COLUMN, table.createColumn("first_name", "text")),
            CompletionItem("name", CompletionKind.TABLE, table),
            CompletionItem("Name", CompletionKind.ALIAS, table),
            CompletionItem("surname", CompletionKind.COLUMN, table.createColumn("surname", "text")),
            CompletionItem("x_join", CompletionKind.JOIN),
        )
        // The table item "name" is expected to drop out because the alias "Name" refers to the
        // same table. The join ranks first and the keyword last, with the alias ahead of the
        // columns.
        assertEquals("[x_join, Name, first_name, surname, SELECT]", CompletionSorter.sortCompletions(items, "NA").toString())
    }
}
