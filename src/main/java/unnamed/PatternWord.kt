/*
 * A single pattern word and the parts matched to it. "*", "?" and "~" are wildcards, and all other
 * words are literals. addPart collects parts and activate marks them all. deactivate discards the
 * parts rather than unmarking them, so matches must be added again after each deactivate.
 */
package unnamed

class PatternWord(private val parent: PatternGroup, private val word: String) : PatternNode {
    private val parts = ArrayList<MarkableNode>()

    override fun label(): String = word

    override fun nextSibling(): PatternNode? {
        val i = parent.indexOf(this)
        return if (i < parent.size - 1) parent[i + 1] else null
    }

    override fun addPart(part: MarkableNode) {
        parts.add(part)
    }

    override fun deactivate() {
        parts.clear()
    }

    override fun activate() {
        for (part in parts) {
            part.setMarked(true)
        }
    }

    override fun isWildcard(): Boolean = "*" == word || "?" == word || "~" == word

    fun firstPart(): MarkableNode? = parts.firstOrNull()

    fun toPhrase(): PatternPhrase {
        val phrase = PatternPhrase()
        phrase.addAll(parts)
        return phrase
    }

    /**
     * Without parts, for example after deactivate, this returns an empty string even for a
     * wildcard.
     */
    override fun text(): String {
        val builder = StringBuilder()
        for (part in parts) {
            builder.append(part)
        }
        return builder.toString()
    }

    override fun toString(): String = label()
}
