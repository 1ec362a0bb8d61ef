/*
 * Orders completion items and removes duplicates. Items rank first by how well their name matches
 * the typed prefix and then by category. Only the first item for each case-insensitive toString
 * text is kept.
 */
package unnamed

import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Function
import com.wisecoders.dbschema.schema.Schema

object CompletionSorter {

    fun sortCompletions(items: List<CompletionItem>, prefix: String): List<CompletionItem> {
        val normalizedPrefix = prefix.lowercase()

        // sortedWith is stable, so items that tie on both scores keep their input order.
        val sorted = items.sortedWith(
            compareBy<CompletionItem> { item ->
                matchScore(item, normalizedPrefix)
            }.thenBy { item ->
                kindScore(item)
            }
        )

        val seen = HashSet<String>()
        val result = mutableListOf<CompletionItem>()

        // Duplicates are removed after sorting, so the best-ranked copy of a duplicate is the one
        // kept.
        for (item in sorted) {
            val key = item.toString().lowercase()
            if (seen.add(key)) {
                result.add(item)
            }
        }

        return result
    }

    private fun matchScore(item: CompletionItem, prefix: String): Int {
        // JOIN items and blank prefixes score 1, the same as a prefix match, so they never beat an
        // exact match.
        if (item.kind == CompletionKind.JOIN) {
            return 1
        }

        if (prefix.isBlank()) {
            return 1
        }

        val name = item.unit?.getName() ?: item.text
        val lower = name.lowercase()

        return when {
            lower == prefix -> 0
            lower.startsWith(prefix) -> 1
            // With prefix "id", "user_id" scores 2 because its segment "id" starts with the
            // prefix, while "valid" only contains it and scores 3.
            lower.split('_').any { it.startsWith(prefix) } -> 2
            lower.contains(prefix) -> 3
            else -> 4
        }
    }

    private fun kindScore(item: CompletionItem): Int {
        // A lower score sorts first, so JOIN items come before columns, and any case not listed
        // gets 8.
        return when {
            item.kind == CompletionKind.JOIN -> 0
            item.unit is Column -> 1
            item.unit is ReferenceUnit -> 2
            item.kind === CompletionKind.ALIAS -> 3
            item.unit is Schema -> 4
            item.unit is Function -> 5
            item.kind === CompletionKind.KEYWORD -> 6
            item.kind === CompletionKind.TEMPLATE -> 7
            else -> 8
        }
    }
}
