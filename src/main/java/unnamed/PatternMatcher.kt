package unnamed

import java.io.StringReader

/**
 * Matches typed text against a command pattern ([PatternAlternation]). The text is read as words:
 * runs of SQL tokens with no blank between them, so a quoted string is one word. A literal pattern
 * word matches a word ignoring case; `?` matches one word, `*` one or more (a phrase of tokens), `~`
 * one or more kept as a parsed sentence ([DdlGroup]); `[...]` is optional and `|` separates choices.
 */
class PatternMatcher(pattern: String) {
    val root = PatternAlternation(pattern)

    private class Word(val text: String, val start: Int, val end: Int, val type: TokenType, val gap: String)

    /** The root branch that matches the whole text, its wildcards holding what they matched, or null. */
    fun match(text: String): PatternGroup? {
        val words = words(text)

        // Matches nodes[ni..] from word wi on, then the rest; backtracks over the wildcards' lengths.
        fun matchFrom(nodes: List<PatternNode>, ni: Int, wi: Int, rest: (Int) -> Boolean): Boolean {
            if (ni == nodes.size) return rest(wi)
            val node = nodes[ni]
            val next = { w: Int -> matchFrom(nodes, ni + 1, w, rest) }
            if (node is PatternAlternation) {
                return node.any { branch -> attempt(branch!!) { matchFrom(branch, 0, wi, next) } } || next(wi)
            }
            if (!node.isWildcard()) {
                return wi < words.size && words[wi].text.equals(node.label(), ignoreCase = true) && next(wi + 1)
            }
            val last = if (node.label() == "?") minOf(wi + 1, words.size) else words.size
            return (wi + 1..last).any { end ->
                capture(node, text, words.subList(wi, end))
                next(end).also { if (!it) node.deactivate() }
            }
        }

        root.deactivate()
        return root.firstOrNull { branch -> attempt(branch!!) { matchFrom(branch, 0, 0) { it == words.size } } }
    }

    private fun attempt(branch: PatternGroup, match: () -> Boolean): Boolean {
        branch.deactivate()
        return match().also { if (it) branch.activate() else branch.deactivate() }
    }

    private fun capture(node: PatternNode, text: String, span: List<Word>) {
        if (node.label() == "~") {
            node.addPart(DdlGroup(text.substring(span.first().start, span.last().end), "Generic"))
        } else {
            span.forEachIndexed { i, w -> node.addPart(DdlToken(w.text, w.start, w.end, w.type, if (i == 0) "" else w.gap)) }
        }
    }

    private fun words(text: String): List<Word> {
        val words = ArrayList<Word>()
        val lexer = Lexer(StringReader(text))
        while (true) {
            val token = lexer.nextToken() ?: break
            if (token.type == TokenType.COMMENT || token.type == TokenType.MULTILINE_COMMENT) continue
            val end = token.start + token.length
            val last = words.lastOrNull()
            if (last != null && last.end == token.start) {
                words[words.size - 1] = Word(text.substring(last.start, end), last.start, end, TokenType.WORD, last.gap)
            } else {
                words.add(Word(text.substring(token.start, end), token.start, end, token.type, text.substring(last?.end ?: 0, token.start)))
            }
        }
        return words
    }
}
