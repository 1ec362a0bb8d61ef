/*
 * Finding and replacing both leave the real work to the editor. The dialog copies its fields into
 * [EditorControl.searchText] and calls [EditorControl.find], which locates and selects the match.
 * Replacing goes through the model's replaceSelection, so every replacement passes through the
 * model's edit step and can be undone. GoToLineDialog turns the line number typed by the user into
 * a zero-based caret line, clamps it to the text and collapses the selection. It then has the
 * editor's behavior reveal the caret and redraw. Both dialogs are modeless and are opened with
 * prepare followed by show.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.stage.Modality

/**
 * Find (and, with [replace], replace) in an editor; stays open beside it while the user works.
 * The text looked for becomes the editor's [EditorControl.searchText], so F3 goes on with it.
 */
class FindDialog(private val editor: EditorControl, private val replace: Boolean) :
    BaseDialog(editor.scene?.window, Modality.NONE) {

    /**
     * The field starts with the editor's last search text, or else with the first line of the
     * current selection, because a text field holds only one line. With nothing selected,
     * selectedText is empty and "".lines().first() is "", so the field starts blank.
     */
    private val findField = TextField(editor.searchText.ifEmpty { editor.model().selectedText().lines().first() })
    private val replaceField = TextField()
    private val matchCase = CheckBox()

    override fun createContentPane(): Node {
        title = rx.text(if (replace) "replace.title" else "find.title")
        matchCase.text = rx.text("matchCase.text")
        val grid = GridPane().apply { hgap = 8.0; vgap = 8.0 }
        grid.addRow(0, Label(rx.text("find.label")), findField)
        if (replace) grid.addRow(1, Label(rx.text("replace.label")), replaceField)
        grid.add(matchCase, 1, 2)
        setInitFocusedNode(findField)
        return grid
    }

    override fun createButtons() {
        addActionButton("findNext")
        addActionButton("findPrevious")
        if (replace) {
            addActionButton("replaceOne")
            addActionButton("replaceAll")
        }
        addCloseButton()
    }

    override fun apply(): DialogResult = DialogResult.CLOSE

    /** Shows the dialog without waiting for it. */
    fun open() {
        prepare()
        show()
    }

    private fun find(forward: Boolean): Boolean {
        // The typed text is stored in the editor before each search, so the editor always looks
        // for what is in the field now.
        editor.searchText = findField.text
        return editor.find(forward, true, !matchCase.isSelected, true)
    }

    @ActionBinding
    fun findNext() {
        find(true)
    }

    @ActionBinding
    fun findPrevious() {
        find(false)
    }

    /** Replaces the selected match and selects the next one. */
    @ActionBinding
    fun replaceOne() {
        val selected = editor.model().selectedText()
        // Only a selection that equals the search text, under the same case rule as the search, is
        // replaced. This keeps a selection the user made elsewhere from being overwritten. For
        // example, with match case off, a search for "foo" accepts a selected "FOO". Either way,
        // find(true) then goes on to the next match.
        if (selected.isNotEmpty() && selected.equals(findField.text, ignoreCase = !matchCase.isSelected)) {
            editor.model().replaceSelection(replaceField.text, false)
        }
        find(true)
    }

    /** Replaces every match, one undo step each. */
    @ActionBinding
    fun replaceAll() {
        // With an empty search text, nothing is changed. Otherwise the caret goes to 0:0 with an
        // empty selection before the loop.
        if (findField.text.isEmpty()) return
        editor.model().caret().moveTo(0, 0)
        editor.model().select(editor.model().caret(), editor.model().caret())
        editor.searchText = findField.text
        while (editor.find(true, false, !matchCase.isSelected, true)) {
            // Each replacement leaves the caret behind the inserted text with nothing selected,
            // because keepSelected is false.
            editor.model().replaceSelection(replaceField.text, false)
        }
    }
}

/** Moves the caret of an editor to a line the user enters (counted from 1). */
class GoToLineDialog(private val editor: EditorControl) : BaseDialog(editor.scene?.window, Modality.NONE) {

    /**
     * The caret's zero-based line is shown counted from 1.
     */
    private val lineField = TextField((editor.model().caret().line() + 1).toString())

    override fun createContentPane(): Node {
        setInitFocusedNode(lineField)
        // The label is given the number of lines (lastLine + 1) as its argument.
        return GridPane().apply { hgap = 8.0; addRow(0, Label(rx.text("line.label", editor.model().lastLine() + 1)), lineField) }
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        val line = lineField.text.trim().toIntOrNull() ?: return DialogResult.DO_NOT_CLOSE
        editor.model().caret().moveTo(line - 1, 0)
        editor.model().caret().clamp()
        // Selecting from the caret to itself drops any old selection after the jump.
        editor.model().select(editor.model().caret(), editor.model().caret())
        editor.behavior().revealCaret()
        editor.behavior().redraw()
        editor.requestFocus()
        return DialogResult.CLOSE
    }

    fun open() {
        prepare()
        show()
    }
}
