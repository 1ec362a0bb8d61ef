package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.TreeUnit
import unnamed.Icon

/** A function (stored routine) of a schema. */
class Function(val schema: Schema, name: String) : TreeUnit(name) {
    override val icon = Icon("icon-function")
}
