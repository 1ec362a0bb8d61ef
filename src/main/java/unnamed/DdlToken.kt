/*
 * Holds one lexed DDL token: its text, its start and end offsets, its lexer type and the text
 * before it. It also carries a mark flag for MarkableNode. toString gives the prefix followed by
 * the text.
 */
package unnamed

class DdlToken(
    private val text: String,
    private var start: Int,
    private var end: Int,
    private var type: TokenType,
    private var prefix: String?,
) : MarkableNode {

    private var marked: Boolean = false

    fun getText(): String {
        return text
    }

    fun getStart(): Int {
        return start
    }

    fun getEnd(): Int {
        return end
    }

    fun getType(): TokenType {
        return type
    }

    override fun isMarked(): Boolean {
        return marked
    }

    override fun setMarked(marked: Boolean) {
        this.marked = marked
    }

    override fun toString(): String {
        // With a null prefix, Kotlin's string concatenation prints "null" before the text.
        return prefix + text
    }

    override fun clearMarks() {
        setMarked(false)
    }
}
