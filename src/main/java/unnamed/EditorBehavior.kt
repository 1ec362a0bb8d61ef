package unnamed

import javafx.geometry.VPos
import javafx.scene.Group
import javafx.scene.control.ScrollPane
import javafx.scene.control.SkinBase
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.text.Font
import javafx.scene.text.Text
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The skin of [EditorControl]: one [Text] per line in a scroll pane, the selection behind them and
 * the caret; it installs the [EditorKeyBindings], owns the completion popup and opens the find,
 * replace and go-to-line dialogs.
 */
class EditorBehavior(control: EditorControl) : SkinBase<EditorControl>(control) {

    private val font = Font.font("Monospaced", 13.0)
    private val charWidth = Text("0000000000").apply { font = this@EditorBehavior.font }.layoutBounds.width / 10
    private val lineHeight = Text("Xg").apply { font = this@EditorBehavior.font }.layoutBounds.height
    private val textLayer = Group()
    private val selectionLayer = Group()
    private val caret = Rectangle(1.5, lineHeight).apply { style = "-fx-fill: -fx-text-inner-color;" }
    private val content = Pane(selectionLayer, textLayer, caret)
    private val scrollPane = ScrollPane(content)
    private val popup by lazy { CompletionPopup(this) }
    private val typing = TypingListener()
    private val view = View()
    private var completer: SqlCompleter? = SqlCompleter()
    private val model get() = skinnable.model()

    init {
        content.style = "-fx-background-color: -fx-control-inner-background; -fx-cursor: text;"
        scrollPane.isFitToWidth = true
        scrollPane.isFitToHeight = true
        scrollPane.isFocusTraversable = false
        children.add(scrollPane)
        content.addEventHandler(MouseEvent.MOUSE_PRESSED) { event ->
            skinnable.requestFocus()
            val at = positionAt(event.x, event.y)
            if (event.isShiftDown) model.selection().end().set(at) else model.select(at, at)
            model.caret().set(at)
            updateCaret()
            // Consumed so that the scroll pane does not take the focus from the control.
            event.consume()
        }
        content.addEventHandler(MouseEvent.MOUSE_DRAGGED) { event ->
            model.caret().set(positionAt(event.x, event.y))
            model.selection().end().set(model.caret())
            updateCaret()
        }
        model.onChange = { redraw() }
        EditorKeyBindings(this)
        redraw()
    }

    /** The text position nearest to a point of the content. */
    private fun positionAt(x: Double, y: Double): TextPosition = model.caret().copy().apply {
        moveTo(floor((y - PAD) / lineHeight).toInt(), ((x - PAD) / charWidth).roundToInt())
        clamp()
    }

    fun completer(): SqlCompleter? = completer

    /** Hands the editor a completer, e.g. one that knows a project; null turns completion off. */
    fun setCompleter(completer: SqlCompleter?) {
        this.completer = completer
    }

    fun completionContext(): CompletionContext = CompletionContext.at(skinnable)

    internal fun completionPopup(): CompletionPopup = popup

    fun typingListener(): TypingListener = typing

    fun view(): View = view

    /** The caret's left and bottom edge, relative to the control. */
    fun offsetX(): Double = skinnable.sceneToLocal(caret.localToScene(0.0, 0.0))?.x ?: 0.0

    fun offsetY(): Double = (skinnable.sceneToLocal(caret.localToScene(0.0, 0.0))?.y ?: 0.0) + lineHeight

    /** How many lines the view shows at once. */
    fun pageSize(): Int = maxOf(1, floor(scrollPane.viewportBounds.height / lineHeight).toInt())

    /** Removes the selected text; false when nothing was selected. */
    fun deleteSelection(): Boolean = model.deleteSelection()

    /** Shows the text, the selection and the caret as the model has them. */
    fun redraw() {
        val texts = textLayer.children
        val count = model.lastLine() + 1
        if (texts.size > count) texts.remove(count, texts.size)
        while (texts.size < count) {
            texts.add(Text().apply {
                font = this@EditorBehavior.font
                textOrigin = VPos.TOP
                style = "-fx-fill: -fx-text-inner-color;"
                layoutX = PAD
                layoutY = PAD + texts.size * lineHeight
            })
        }
        var widest = 0
        for (i in 0 until count) {
            (texts[i] as Text).text = model.line(i)
            widest = maxOf(widest, model.lineLength(i))
        }
        content.setMinSize(2 * PAD + (widest + 1) * charWidth, 2 * PAD + count * lineHeight)
        content.setPrefSize(content.minWidth, content.minHeight)
        updateCaret()
    }

    fun lineChanged(line: Int) {
        (textLayer.children.getOrNull(line) as? Text)?.text = model.line(line)
        updateCaret()
    }

    fun caretMoved() = updateCaret()

    /** Puts the caret and the selection where the model has them. */
    fun updateCaret() {
        val at = model.caret().copy().apply { clamp() }
        caret.layoutX = PAD + at.column() * charWidth
        caret.layoutY = PAD + at.line() * lineHeight
        val min = model.selection().min().copy().apply { clamp() }
        val max = model.selection().max().copy().apply { clamp() }
        selectionLayer.children.clear()
        if (min == max) return
        for (line in min.line()..max.line()) {
            val from = if (line == min.line()) min.column() else 0
            val to = if (line == max.line()) max.column() else model.lineLength(line) + 1
            selectionLayer.children.add(Rectangle(PAD + from * charWidth, PAD + line * lineHeight, (to - from) * charWidth, lineHeight)
                .apply { fill = Color.web("#9cc3f5") })
        }
    }

    /** The scroll value along one axis that shows [size] at [at], or [value] when it shows already. */
    private fun scrolledTo(at: Double, size: Double, extent: Double, viewport: Double, value: Double): Double {
        val extra = extent - viewport
        if (extra <= 0) return value
        val start = value * extra
        val newStart = when {
            at < start -> at - PAD
            at + size > start + viewport -> at + size + PAD - viewport
            else -> start
        }
        return (newStart / extra).coerceIn(0.0, 1.0)
    }

    /** Scrolls so that the caret is in view. */
    fun revealCaret() {
        val at = model.caret().copy().apply { clamp() }
        val viewport = scrollPane.viewportBounds
        val y = PAD + at.line() * lineHeight
        val x = PAD + at.column() * charWidth
        scrollPane.vvalue = scrolledTo(y, lineHeight, content.minHeight, viewport.height, scrollPane.vvalue)
        scrollPane.hvalue = scrolledTo(x, charWidth, content.minWidth, viewport.width, scrollPane.hvalue)
    }

    fun showFind() = FindDialog(skinnable, false).open()

    fun showReplace() = FindDialog(skinnable, true).open()

    fun showGoToLine() = GoToLineDialog(skinnable).open()

    /** The visible part of the text. */
    inner class View {
        /** Scrolls by [lines] lines (negative: up) without moving the caret. */
        fun scrollBy(lines: Double) {
            val extraHeight = content.minHeight - scrollPane.viewportBounds.height
            if (extraHeight > 0) scrollPane.vvalue = (scrollPane.vvalue + lines * lineHeight / extraHeight).coerceIn(0.0, 1.0)
        }

        fun lineInserted() = redraw()
    }

    /** Told of typed and deleted text: it narrows the completion list while that shows. */
    inner class TypingListener {
        fun inserted(text: String) = refreshCompletion()

        fun deleted() = refreshCompletion()

        private fun refreshCompletion() {
            if (!popup.isShowing) return
            val context = completionContext()
            if (context.word.isEmpty()) popup.hide() else completer?.complete(skinnable, context, true)
        }
    }

    companion object {
        private const val PAD = 6.0
    }
}
