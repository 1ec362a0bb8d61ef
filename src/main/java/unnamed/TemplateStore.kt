/*
 * Stores the AI panel's question templates as numbered properties in a data-folder file, so that
 * template i becomes template.i.prompt and template.i.keywords. Until that file exists, three
 * built-in templates are used.
 */
package unnamed

import java.util.Properties

/** Keeps the question templates in a properties file of the data folder. */
object TemplateStore {
    private const val FILE = "ai-templates.properties"

    /** The templates given before the user saved any. */
    private val defaults = listOf(
        TemplateItem("Explain the tables of this schema.", "CREATE TABLE"),
        TemplateItem("How can this query be made faster?", "SELECT"),
        TemplateItem("Find the errors in this text.", ""),
    )

    fun load(): MutableList<TemplateItem> {
        val file = DataFolder.file(FILE)
        // A copy, so changes to the returned list leave the defaults as they are.
        if (!file.isFile) return defaults.toMutableList()
        val properties = Properties()
        file.reader(Charsets.UTF_8).use { properties.load(it) }
        // Reads indices 0, 1, 2 and so on, and stops at the first one with no prompt, so prompts 0
        // and 2 without 1 load only template 0. A missing keywords entry reads as empty.
        return generateSequence(0) { it + 1 }
            .map { properties.getProperty("template.$it.prompt") to properties.getProperty("template.$it.keywords", "") }
            .takeWhile { it.first != null }
            .map { TemplateItem(it.first!!, it.second) }
            .toMutableList()
    }

    fun save(templates: List<TemplateItem>) {
        val properties = Properties()
        templates.forEachIndexed { i, template ->
            properties.setProperty("template.$i.prompt", template.prompt())
            properties.setProperty("template.$i.keywords", template.keywords)
        }
        DataFolder.file(FILE).writer(Charsets.UTF_8).use { properties.store(it, null) }
    }
}
