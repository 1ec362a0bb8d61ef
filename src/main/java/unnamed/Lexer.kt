package unnamed

import java.io.Reader

/**
 * Splits SQL text into tokens. Whitespace is skipped, so callers find it in the gaps between token
 * offsets. `--` comments run to the line end; strings ('...') and quoted names ("...", `...`,
 * [...]) double their closing quote to contain it; any other single character is an operator.
 */
open class Lexer(private val reader: Reader) {
    private var text: String? = null
    protected var pos = 0

    /** The next token, or null at the end of the text. */
    fun nextToken(): Token? {
        val s = text ?: reader.readText().also { text = it }
        while (pos < s.length && s[pos].isWhitespace()) pos++
        if (pos >= s.length) return null
        val start = pos
        val type = scan(s)
        return Token(type, start, pos - start)
    }

    /** Moves [pos] past the token starting there and tells its kind. */
    protected open fun scan(s: String): TokenType {
        val c = s[pos]
        return when {
            s.startsWith("--", pos) -> {
                pos = s.indexOf('\n', pos).let { if (it < 0) s.length else it }
                TokenType.COMMENT
            }
            s.startsWith("/*", pos) -> {
                pos = s.indexOf("*/", pos + 2).let { if (it < 0) s.length else it + 2 }
                TokenType.MULTILINE_COMMENT
            }
            c == '\'' || c == '"' || c == '`' || c == '[' -> {
                val end = if (c == '[') ']' else c
                pos++
                while (pos < s.length) {
                    if (s[pos] == end) {
                        if (s.startsWith("$end$end", pos)) pos++ else break
                    }
                    pos++
                }
                pos = minOf(pos + 1, s.length)
                if (c == '\'') TokenType.STRING else TokenType.WORD
            }
            c.isDigit() -> skipWhile(s, TokenType.NUMBER) { it.isDigit() || it == '.' }
            isWordChar(c) -> skipWhile(s, TokenType.WORD, ::isWordChar)
            else -> {
                pos++
                TokenType.OPERATOR
            }
        }
    }

    protected fun skipWhile(s: String, type: TokenType, test: (Char) -> Boolean): TokenType {
        while (pos < s.length && test(s[pos])) pos++
        return type
    }

    private fun isWordChar(c: Char) = c.isLetterOrDigit() || c in "_$#@"
}

/** Splits a command pattern into the operators `[`, `|`, `]` and words (runs of other non-blank characters). */
class PatternLexer(reader: Reader) : Lexer(reader) {
    override fun scan(s: String): TokenType {
        if (s[pos] in "[|]") {
            pos++
            return TokenType.OPERATOR
        }
        return skipWhile(s, TokenType.WORD) { !it.isWhitespace() && it !in "[|]" }
    }
}
