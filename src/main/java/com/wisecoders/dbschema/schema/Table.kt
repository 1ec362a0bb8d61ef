/*
 * Holds a table's columns in the order they were created; createColumn makes a column that points
 * back at this table and appends it.
 */
package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.TreeUnit
import unnamed.Icon

/** A table of a schema, holding its columns. */
class Table(val schema: Schema, name: String) : TreeUnit(name) {
    val columns = mutableListOf<Column>()

    override val icon = Icon("icon-table")

    fun createColumn(name: String, type: String): Column = Column(this, name, type).also { columns.add(it) }

    override fun children(): List<TreeUnit> = columns
}
