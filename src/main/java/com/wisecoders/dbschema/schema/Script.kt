package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.TreeUnit
import unnamed.Icon

/** A SQL script kept in a diagram. */
class Script(name: String, var text: String = "") : TreeUnit(name) {
    override val icon = Icon("icon-script")
}
