package unnamed

/**
 * A sequence of parsed parts (tokens and nested groups): one comma-separated segment of a
 * [DdlGroup], or what a wildcard matched. Each part carries its leading blank, so the parts joined
 * print the source text.
 */
class PatternPhrase : ArrayList<MarkableNode>() {
    private var element: SqlElement? = null

    /** The first schema element that [applyToAny] found in this phrase. */
    fun sqlElement(): SqlElement? = element

    fun append(text: String, start: Int, length: Int, tokenType: TokenType, prefix: String?) {
        add(DdlToken(text, start, start + length, tokenType, prefix))
    }

    /** Opens a nested group at [bracket] in this phrase and returns it. */
    fun startGroup(parent: DdlGroup, bracket: String, prefix: String): DdlGroup =
        DdlGroup(parent, bracket, prefix).also { add(it) }

    /** Calls [function] with each word, nested groups included. */
    fun applyTo(dbmsName: String, function: (String) -> Any) {
        for (node in this) {
            if (node is DdlToken && node.getType() == TokenType.WORD) function(node.getText())
            if (node is DdlGroup) node.applyToSegments(dbmsName, function)
        }
    }

    /**
     * Calls [function] with each word, nested groups included, and marks the words it gives a result
     * for; returns the first result. A result that is a [SqlElement] is kept as [sqlElement].
     */
    fun applyToAny(dbmsName: String, function: (String) -> Any?): Any? {
        var first: Any? = null
        for (node in this) {
            val result = when (node) {
                is DdlToken -> if (node.getType() == TokenType.WORD) function(node.getText())?.also { node.setMarked(true) } else null
                is DdlGroup -> node.map { it.applyToAny(dbmsName, function) }.firstOrNull { it != null }
                else -> null
            }
            if (element == null && result is SqlElement) element = result
            if (first == null) first = result
        }
        return first
    }

    /** The part that follows the token [word] (ignoring case), or null. */
    fun findWord(word: String): MarkableNode? {
        val i = indexOfFirst { it is DdlToken && it.getText().equals(word, ignoreCase = true) }
        return if (i < 0) null else getOrNull(i + 1)
    }

    fun clearMarks() = forEach { it.clearMarks() }

    override fun toString(): String = joinToString("")
}
