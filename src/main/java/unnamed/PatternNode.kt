package unnamed

/** A part of parsed text (a DDL token or group) that a pass can mark, e.g. as matched or found. */
interface MarkableNode {
    fun isMarked(): Boolean
    fun setMarked(marked: Boolean)
    fun clearMarks()
}

/**
 * A node of a command pattern: a word (literal or wildcard), a branch or an alternation. Wildcards
 * collect the parts of the text they matched; an active branch is the one that matched.
 */
interface PatternNode {
    fun label(): String
    fun nextSibling(): PatternNode?
    fun addPart(part: MarkableNode)
    fun deactivate()
    fun activate()
    fun isWildcard(): Boolean
    fun text(): String
}

/** A schema element that a word of parsed DDL names, as a lookup passed to [PatternPhrase.applyToAny] found it. */
interface SqlElement

/** Reads a quoted string of typed text: the outer quotes go and a doubled quote stands for one. */
object PatternEscapes {
    fun unescape(text: String): String {
        if (text.length < 2 || text[0] !in "'\"`" || text.last() != text[0]) return text
        val quote = text[0].toString()
        return text.substring(1, text.length - 1).replace(quote + quote, quote)
    }
}
