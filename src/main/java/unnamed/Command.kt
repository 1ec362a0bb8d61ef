package unnamed

/**
 * A command of the shell: its name, help texts and the matcher that recognises it in typed text.
 * The pattern is the usage when it starts with the name, each `<placeholder>` made a `?` (one word),
 * or a `*` when it is a list (`...`); a choice that leaves out the name gets it. Otherwise it is the
 * name followed by any sentence, `[~]`.
 */
open class Command : Comparable<Command> {
    var name: String = ""
    var usage: String? = null
    var description: String? = null
    var details: String? = null
    var category: String? = null
    var order: Int = 0

    /** Built on first use, once the registry has set name and usage. */
    val matcher: PatternMatcher by lazy { PatternMatcher(pattern()) }

    /** Whether a match of [matcher] found this command. */
    fun matches(match: PatternGroup?): Boolean = match != null

    fun pattern(): String {
        val usage = usage?.replace(PLACEHOLDER) { if ("..." in it.value) "*" else "?" }
        if (usage == null || !usage.startsWith(name, ignoreCase = true)) return "$name [~]"
        return PatternAlternation(usage).joinToString(" | ") { if ("$it".startsWith(name, true)) "$it" else "$name $it" }
    }

    /**
     * By name, but a name comes after the longer names it begins ("show tables" before "show"), so a
     * lookup in this order finds the most specific command.
     */
    override fun compareTo(other: Command): Int = "$name\uFFFF".compareTo("${other.name}\uFFFF")

    override fun toString(): String = name

    private companion object {
        val PLACEHOLDER = Regex("""[^\s\[\]|]*<[^>]*>[^\s\[\]|]*""")
    }
}

/** One entry of the command table: the name, how to build the command, its help texts and whether help lists it. */
data class CommandDefinition(
    val name: String,
    val factory: () -> Command,
    val usage: String?,
    val description: String?,
    val details: String?,
    val category: String?,
    val order: Int,
    val includeInHelp: Boolean,
)
