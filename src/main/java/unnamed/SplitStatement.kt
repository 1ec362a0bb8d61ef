/*
 * Pairs one statement's text with its start offset in the source script.
 */
package unnamed

data class SplitStatement(val text: String, val start: Int)
