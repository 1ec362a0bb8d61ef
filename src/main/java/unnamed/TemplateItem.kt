package unnamed

/**
 * A question template of the AI panel: the [prompt] it asks and the comma-separated [keywords]
 * that make it match an attachment's text.
 */
class TemplateItem(private val prompt: String, val keywords: String) {

    fun prompt(): String = prompt

    /** True when the text contains one of the keywords, ignoring case. */
    fun matches(text: String): Boolean =
        keywords.split(',').map { it.trim() }.any { it.isNotEmpty() && text.contains(it, ignoreCase = true) }

    override fun toString(): String = prompt
}
