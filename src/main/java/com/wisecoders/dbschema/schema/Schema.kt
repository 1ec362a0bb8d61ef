/*
 * Holds a schema's tables and functions as tree units; createTable makes a table owned by this
 * schema and appends it, and the tables come before the functions in children.
 */
package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.TreeUnit
import unnamed.Icon

/** A schema of the database: its tables and functions. */
class Schema(name: String) : TreeUnit(name) {
    val tables = mutableListOf<Table>()
    val functions = mutableListOf<Function>()

    override val icon = Icon("icon-schema")

    fun createTable(name: String): Table = Table(this, name).also { tables.add(it) }

    override fun children(): List<TreeUnit> = tables + functions
}
