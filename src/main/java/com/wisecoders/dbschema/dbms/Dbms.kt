package com.wisecoders.dbschema.dbms

/** A database kind: its name and the brackets that open and close nested parts of its DDL. */
class Dbms private constructor(val name: String, private val startBrackets: String) {

    fun isStartBracketInDDL(token: String): Boolean = token.length == 1 && token in startBrackets

    fun isEndBracketInDDL(token: String): Boolean =
        token.length == 1 && startBrackets.any { CLOSERS[it] == token[0] }

    override fun toString(): String = name

    companion object {
        private val CLOSERS = mapOf('(' to ')', '<' to '>', '{' to '}')
        private val KNOWN = listOf(
            Dbms("PostgreSQL", "("), Dbms("MySql", "("), Dbms("SqlServer", "("), Dbms("Oracle", "("),
            Dbms("SQLite", "("), Dbms("Cassandra", "(<"), Dbms("Generic", "("),
        )

        /** The kind of this name (ignoring case); an unknown name gives Generic. */
        @JvmStatic
        fun get(name: String?): Dbms = KNOWN.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: KNOWN.last()

        @JvmStatic
        fun names(): List<String> = KNOWN.map { it.name }
    }
}
