package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.TreeUnit
import unnamed.Icon

/** A column of a table with its data type as written in the DDL. */
class Column(val table: Table, name: String, val type: String) : TreeUnit(name) {
    override val icon = Icon("icon-column")
}
