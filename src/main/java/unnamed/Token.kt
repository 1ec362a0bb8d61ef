package unnamed

/** The kinds of tokens that [Lexer] tells apart; quoted identifiers count as words. */
enum class TokenType { OPERATOR, COMMENT, MULTILINE_COMMENT, WORD, STRING, NUMBER }

/** A token of a text: its kind, and its offset and length in the text. */
class Token(val type: TokenType, val start: Int, val length: Int)
