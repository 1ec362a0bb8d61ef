/*
 * One choice inside an alternation: an ordered run of words and nested alternations, linked back
 * to its owning alternation. Capture lookups number only the alternations and wildcard words, in
 * order, and the methods ending in "At" turn the node at such a number into text, a phrase, a DDL
 * group or an unescaped string. text() produces output only while the group is active. activate
 * sets that flag and deactivate clears it, and both pass on to every child node.
 */
package unnamed

class PatternGroup(private val parent: PatternAlternation) : ArrayList<PatternNode>(), PatternNode {
    fun getParent(): PatternAlternation = parent

    fun addWord(word: String) {
        add(PatternWord(this, word))
    }

    fun addAlternation(): PatternAlternation {
        val alternation = PatternAlternation(this)
        add(alternation)
        return alternation
    }

    override fun toString(): String {
        val builder = StringBuilder()
        for (node in this) {
            if (builder.isNotEmpty()) {
                builder.append(" ")
            }
            builder.append(node)
        }
        return builder.toString()
    }

    /**
     * Starts false, so text() returns an empty string until activate is called on this group.
     */
    private var active = false

    override fun activate() {
        active = true
        for (node in this) {
            node.activate()
        }
    }

    override fun deactivate() {
        active = false
        for (node in this) {
            node.deactivate()
        }
    }

    override fun label(): String = ""

    override fun nextSibling(): PatternNode? {
        val i = parent.indexOf(this)
        return if (i < parent.size - 1) parent[i + 1] else null
    }

    override fun addPart(part: MarkableNode) {
    }

    override fun isWildcard(): Boolean = false

    // Only alternations and wildcard words count as capturing positions.
    private fun nodeAt(index: Int): PatternNode {
        // For nodes [SELECT, *, [..], FROM, ?], index 0 is "*", 1 is the alternation and 2 is "?";
        // the literal words SELECT and FROM take no number.
        var currentCapturingIndex = 0

        for (node in this) {
            when (node) {
                is PatternAlternation -> {
                    if (currentCapturingIndex == index) {
                        return node
                    }
                    currentCapturingIndex++
                }

                is PatternWord -> {
                    if (node.isWildcard()) {
                        if (currentCapturingIndex == index) {
                            return node
                        }
                        currentCapturingIndex++
                    }
                }
            }
        }

        // Any index past the last capturing node ends here, and the message names the whole
        // pattern through toString.
        throw IllegalArgumentException("No pattern node found at position $index in pattern: $this")
    }

    override fun text(): String {
        val builder = StringBuilder()
        for (node in this) {
            // Wildcard words give their matched text, literal words give their own label, and
            // alternations, which are always wildcards, give their groups' text.
            if (active) {
                if (node.isWildcard()) {
                    builder.append(node.text())
                } else {
                    builder.append(node.label())
                }
            }
        }
        return builder.toString()
    }

    fun wordAt(index: Int): String {
        // Accepts alternations as well as words, unlike the lookups below, which accept only
        // words.
        return nodeAt(index).text()
    }

    fun phraseAt(index: Int): PatternPhrase {
        val node = nodeAt(index)

        // An alternation at this index has no parts, so it throws instead.
        if (node is PatternWord) {
            return node.toPhrase()
        }

        throw IllegalArgumentException("No phrase found at position $index in pattern: $this")
    }

    fun sentenceAt(position: Int): DdlGroup {
        val node = nodeAt(position)

        if (node is PatternWord) {
            // Uses only the first matched part, and only when it is a DdlGroup; a word with no
            // parts or another part type throws.
            val part = node.firstPart()

            if (part is DdlGroup) {
                return part
            }
        }

        throw IllegalArgumentException("No sentence found at position $position in pattern: $this")
    }

    fun stringAt(position: Int): String {
        val node = nodeAt(position)

        if (node is PatternWord) {
            // The word's joined part text is unescaped before it is returned.
            return PatternEscapes.unescape(node.text())
        }

        throw IllegalArgumentException("No string found at position $position in pattern: $this")
    }

    fun sentenceFor(position: Int, originalText: String): DdlGroup {
        val node = nodeAt(position)

        if (node is PatternWord) {
            // Builds a new DdlGroup from the word's matched text and the caller's text, instead of
            // reusing a stored part as sentenceAt does.
            return DdlGroup(node.text(), originalText)
        }

        throw IllegalArgumentException("No string found at position $position in pattern: $this")
    }

    fun ownSize(): Int = super.size

    fun containsNode(node: PatternNode): Boolean = super.contains(node)

    fun indexOfNode(node: PatternNode): Int = super.indexOf(node)

    fun lastIndexOfNode(node: PatternNode): Int = super.lastIndexOf(node)

    fun removeNode(node: PatternNode): Boolean = super.remove(node)
}
