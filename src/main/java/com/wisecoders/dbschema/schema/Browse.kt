package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.TreeUnit
import unnamed.Icon

/** A data browse kept in a diagram: the query that reads the rows it shows. */
class Browse(name: String, var text: String = "") : TreeUnit(name) {
    override val icon = Icon("icon-browse")
}
