package unnamed

import javafx.animation.PauseTransition
import javafx.scene.Scene
import javafx.scene.control.Control
import javafx.scene.control.Label
import javafx.scene.control.Skin
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.stage.Popup
import javafx.util.Duration

/**
 * The SQL editor: text in an [EditorModel], drawn and driven by its skin [EditorBehavior], whose
 * [EditorKeyBindings] map the keys. A read-only editor shows a notification when typed into.
 */
class EditorControl(text: String, editable: Boolean) : Control() {

    private val model = EditorModel(text, editable)
    private val rx = ActionRegistry(EditorControl::class, this)
    private val notifications = Notifications()

    /** The text that find, F3 and Shift+F3 look for. */
    var searchText: String = ""

    init {
        styleClass.add("sql-editor")
        isFocusTraversable = true
        skin = EditorBehavior(this)
    }

    override fun createDefaultSkin(): Skin<*> = EditorBehavior(this)

    fun model(): EditorModel = model

    fun text(): String = model.text()

    fun behavior(): EditorBehavior = skin as EditorBehavior

    fun notifications(): Notifications = notifications

    fun copy() {
        if (!model.hasSelection()) return
        Clipboard.getSystemClipboard().setContent(ClipboardContent().apply { putString(model.selectedText()) })
    }

    fun paste() {
        val text = Clipboard.getSystemClipboard().string ?: return
        model.replaceSelection(text, false)
    }

    fun clipboardCut() {
        if (!model.isEditable()) return
        copy()
        model.deleteSelection()
    }

    /** The selection in upper case, or in lower case when it already is all upper case; it stays selected. */
    fun toggleCase() {
        if (!model.hasSelection()) return
        val text = model.selectedText()
        model.replaceSelection(if (text == text.uppercase()) text.lowercase() else text.uppercase(), true)
    }

    /** Closes what floats over the editor: the completion list and a notification. */
    fun escape() {
        behavior().completionPopup().hide()
        notifications.hide()
    }

    /**
     * Looks for [searchText] after the selection ([forward]) or before it, from the other end
     * when [wrap]; a match is selected when [selectMatch], else the caret goes behind it.
     */
    fun find(forward: Boolean, wrap: Boolean, ignoreCase: Boolean, selectMatch: Boolean): Boolean {
        if (searchText.isEmpty()) return false
        val text = model.text()
        var at = if (forward) text.indexOf(searchText, model.offsetOf(model.selection().max()), ignoreCase)
        else text.lastIndexOf(searchText, model.offsetOf(model.selection().min()) - 1, ignoreCase)
        if (at < 0 && wrap) at = if (forward) text.indexOf(searchText, 0, ignoreCase) else text.lastIndexOf(searchText, text.length, ignoreCase)
        if (at < 0) return false
        val end = model.positionOf(at + searchText.length)
        model.select(if (selectMatch) model.positionOf(at) else end, end)
        model.caret().set(end)
        behavior().revealCaret()
        behavior().redraw()
        return true
    }

    /** Short messages over the editor's top right corner, gone after a few seconds. */
    inner class Notifications {
        private val label = Label().apply { styleClass.add("editor-notification") }
        private val popup = Popup().apply { content.add(label); isAutoHide = true }
        private val timer = PauseTransition(Duration.seconds(4.0)).apply { setOnFinished { popup.hide() } }

        /** Shows the text `<key>.text`. */
        fun show(scene: Scene?, key: String) {
            label.text = rx.text("$key.text")
            val window = scene?.window ?: return
            val corner = localToScreen(width, 0.0) ?: return
            label.style = "-fx-background-color: #fff6c8; -fx-padding: 6 10 6 10; -fx-border-color: #c8b560;"
            popup.show(window, corner.x - 260.0, corner.y + 4.0)
            timer.playFromStart()
        }

        fun hide() = popup.hide()

        fun isShowing(): Boolean = popup.isShowing

        fun text(): String = label.text
    }

    companion object {
        private val os = System.getProperty("os.name", "").lowercase()

        /** On Windows the Alt Graph key arrives as Ctrl+Alt and types characters. */
        @JvmStatic
        fun allowsAltGraph(): Boolean = os.startsWith("windows")

        /** On macOS Option (Alt) with a key types characters. */
        @JvmStatic
        fun allowsAltCharacters(): Boolean = os.startsWith("mac")
    }
}
