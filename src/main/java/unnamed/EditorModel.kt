package unnamed

/**
 * A place in the editor's text. The caret and the selection ends belong to a model, so they can
 * step across line ends and clamp to the text; a free-standing position only holds its values.
 */
class TextPosition(private var line: Int, private var column: Int, private val model: EditorModel? = null) : Comparable<TextPosition> {

    fun line(): Int = line

    fun column(): Int = column

    fun set(other: TextPosition) = moveTo(other.line, other.column)

    fun moveTo(line: Int, column: Int) {
        this.line = line
        this.column = column
    }

    fun moveBy(lines: Int, columns: Int) = moveTo(line + lines, column + columns)

    /** One character forward or back, to the next or previous line at a line's end or start. */
    fun step(forward: Boolean) {
        val text = model ?: return
        clamp()
        if (forward) {
            if (column < text.lineLength(line)) column++ else if (line < text.lastLine()) moveTo(line + 1, 0)
        } else {
            if (column > 0) column-- else if (line > 0) moveTo(line - 1, text.lineLength(line - 1))
        }
    }

    /** Keeps the position inside the text: Int.MAX_VALUE as column means the line's end. */
    fun clamp() {
        val text = model ?: return
        line = line.coerceIn(0, text.lastLine())
        column = column.coerceIn(0, text.lineLength(line))
    }

    fun copy(): TextPosition = TextPosition(line, column, model)

    override fun compareTo(other: TextPosition): Int = compareValuesBy(this, other, { it.line }, { it.column })

    override fun equals(other: Any?): Boolean = other is TextPosition && compareTo(other) == 0

    override fun hashCode(): Int = line * 31 + column

    override fun toString(): String = "$line:$column"
}

/** The selected range, from where it was started to where it ends now (either may come first). */
class TextSelection(private val start: TextPosition, private val end: TextPosition) {
    fun start(): TextPosition = start

    fun end(): TextPosition = end

    fun min(): TextPosition = minOf(start, end)

    fun max(): TextPosition = maxOf(start, end)
}

/** True for a key's text that is typed into the editor: no control character such as Tab, Enter or Escape. */
fun isTypedCharacter(character: String): Boolean = character.isNotEmpty() && character.none { Character.isISOControl(it) }

/**
 * The editor's text as lines, with the caret, the selection and undo and redo. Every change of the
 * text goes through [edit], which refuses when the editor is read-only and records the undo state.
 */
class EditorModel(text: String, private var editable: Boolean) {

    private class Snapshot(val lines: List<String>, val line: Int, val column: Int)

    private val lines = text.split("\r\n", "\n", "\r").toMutableList()
    private val caret = TextPosition(0, 0, this)
    private val selection = TextSelection(TextPosition(0, 0, this), TextPosition(0, 0, this))
    private val undoStack = ArrayDeque<Snapshot>()
    private val redoStack = ArrayDeque<Snapshot>()
    private var tabSize = 4

    /** Called after every change of the text. */
    var onChange: (() -> Unit)? = null

    fun text(): String = lines.joinToString("\n")

    fun line(index: Int): String = lines[index]

    fun lineLength(index: Int): Int = lines[index].length

    fun lastLine(): Int = lines.size - 1

    fun caret(): TextPosition = caret

    fun selection(): TextSelection = selection

    fun isEditable(): Boolean = editable

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    fun tabSize(): Int = tabSize

    fun setTabSize(size: Int) {
        tabSize = size
    }

    fun hasSelection(): Boolean = selection.start() != selection.end()

    /** Selects from [anchor] to [end]; both are copied and clamped. */
    fun select(anchor: TextPosition, end: TextPosition) {
        val from = anchor.copy()
        val to = end.copy()
        selection.start().set(from)
        selection.end().set(to)
        selection.start().clamp()
        selection.end().clamp()
    }

    fun selectAllText() {
        select(TextPosition(0, 0), TextPosition(lastLine(), Int.MAX_VALUE))
        caret.set(selection.end())
    }

    fun selectedText(): String = textBetween(selection.min(), selection.max())

    fun offsetOf(position: TextPosition): Int =
        (0 until position.line()).sumOf { lines[it].length + 1 } + position.column().coerceAtMost(lines[position.line()].length)

    fun positionOf(offset: Int): TextPosition {
        var rest = offset
        for (i in lines.indices) {
            if (rest <= lines[i].length) return TextPosition(i, rest, this)
            rest -= lines[i].length + 1
        }
        return TextPosition(lastLine(), lineLength(lastLine()), this)
    }

    private fun textBetween(from: TextPosition, to: TextPosition): String = text().substring(offsetOf(from), offsetOf(to))

    /** Runs a change of the text when the editor is editable, keeping the state before it for undo. */
    private fun edit(change: () -> Unit): Boolean {
        if (!editable) return false
        caret.clamp()
        undoStack.addLast(snapshot())
        if (undoStack.size > 500) undoStack.removeFirst()
        redoStack.clear()
        change()
        onChange?.invoke()
        return true
    }

    private fun snapshot() = Snapshot(lines.toList(), caret.line(), caret.column())

    private fun restore(snapshot: Snapshot) {
        lines.clear()
        lines.addAll(snapshot.lines)
        caret.moveTo(snapshot.line, snapshot.column)
        select(caret, caret)
        onChange?.invoke()
    }

    fun undo() {
        val snapshot = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(snapshot())
        restore(snapshot)
    }

    fun redo() {
        val snapshot = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(snapshot())
        restore(snapshot)
    }

    /** Puts [text] at [at] and answers where it ends. */
    private fun insertAt(at: TextPosition, text: String): TextPosition {
        val line = lines[at.line()]
        val parts = text.split("\r\n", "\n", "\r")
        val head = line.substring(0, at.column())
        val tail = line.substring(at.column())
        lines[at.line()] = head + parts[0]
        lines.addAll(at.line() + 1, parts.drop(1))
        val endLine = at.line() + parts.size - 1
        val endColumn = lines[endLine].length
        lines[endLine] = lines[endLine] + tail
        return TextPosition(endLine, endColumn, this)
    }

    private fun removeBetween(from: TextPosition, to: TextPosition) {
        val tail = lines[to.line()].substring(to.column())
        lines[from.line()] = lines[from.line()].substring(0, from.column()) + tail
        repeat(to.line() - from.line()) { lines.removeAt(from.line() + 1) }
    }

    /** Inserts at the caret, which moves behind the text. */
    fun insert(text: String) = edit { caret.set(insertAt(caret, text)) }

    fun insertLineBreak() = insert("\n")

    /** Removes the selected text; false when nothing was selected. */
    fun deleteSelection(): Boolean {
        if (!hasSelection()) return false
        val from = selection.min().copy()
        val to = selection.max().copy()
        return edit {
            removeBetween(from, to)
            caret.set(from)
            select(caret, caret)
        }
    }

    /** Replaces the selection (or puts at the caret) [text]; it stays selected when [keepSelected]. */
    fun replaceSelection(text: String, keepSelected: Boolean) {
        val from = selection.min().copy()
        val to = selection.max().copy()
        edit {
            from.clamp()
            if (hasSelection()) removeBetween(from, to) else from.set(caret)
            caret.set(insertAt(from, text))
            select(if (keepSelected) from else caret, caret)
        }
    }

    fun deleteForward() = edit {
        val end = caret.copy().apply { step(true) }
        removeBetween(caret, end)
    }

    fun deleteBackward() = edit {
        val start = caret.copy().apply { step(false) }
        removeBetween(start, caret)
        caret.set(start)
    }

    /** Copies the selection behind itself, or the caret's line below it (the caret goes with the copy). */
    fun duplicate() = edit {
        if (hasSelection()) {
            val copy = selectedText()
            val end = selection.max().copy()
            caret.set(insertAt(end, copy))
            select(end, caret)
        } else {
            lines.add(caret.line() + 1, lines[caret.line()])
            caret.moveBy(1, 0)
            select(caret, caret)
        }
    }

    /** The selected lines; a selection that ends at a line's start leaves that line out. */
    private fun selectedLines(): IntRange {
        val min = selection.min()
        val max = selection.max()
        val last = if (max.column() == 0 && max.line() > min.line()) max.line() - 1 else max.line()
        return min.line()..last
    }

    private fun changeLines(change: (String) -> String) {
        val range = selectedLines()
        edit {
            for (i in range) lines[i] = change(lines[i])
            select(TextPosition(range.first, 0), TextPosition(range.last, Int.MAX_VALUE))
            caret.set(selection.end())
        }
    }

    fun indent() = changeLines { " ".repeat(tabSize) + it }

    fun unindent() = changeLines { it.substring(it.takeWhile { c -> c == ' ' }.length.coerceAtMost(tabSize)) }

    fun moveWordForward(select: Boolean) = moveCaret(select) {
        if (caret.column() >= lineLength(caret.line())) {
            caret.step(true)
        } else {
            val line = lines[caret.line()]
            var i = caret.column()
            while (i < line.length && line[i].isWhitespace()) i++
            val word = i < line.length && isWordChar(line[i])
            while (i < line.length && !line[i].isWhitespace() && isWordChar(line[i]) == word) i++
            caret.moveTo(caret.line(), i)
        }
    }

    fun moveWordBackward(select: Boolean) = moveCaret(select) {
        if (caret.column() == 0) {
            caret.step(false)
        } else {
            val line = lines[caret.line()]
            var i = caret.column()
            while (i > 0 && line[i - 1].isWhitespace()) i--
            val word = i > 0 && isWordChar(line[i - 1])
            while (i > 0 && !line[i - 1].isWhitespace() && isWordChar(line[i - 1]) == word) i--
            caret.moveTo(caret.line(), i)
        }
    }

    /** Moves the caret; with [select] the selection grows from its start (or the old caret) to it. */
    private fun moveCaret(select: Boolean, move: () -> Unit) {
        caret.clamp()
        val anchor = if (hasSelection()) selection.start().copy() else caret.copy()
        move()
        select(if (select) anchor else caret, caret)
    }

    companion object {
        fun isWordChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_'
    }
}
