package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.TreeUnit
import unnamed.Icon
import unnamed.Query

/** A diagram of a project: the tables placed on it and its queries, scripts and browses. */
class Diagram(name: String) : TreeUnit(name) {
    val tables = mutableListOf<Table>()
    val queries = mutableListOf<Query>()
    val scripts = mutableListOf<Script>()
    val browses = mutableListOf<Browse>()

    override val icon = Icon("icon-diagram")

    override fun children(): List<TreeUnit> = tables + queries + scripts + browses
}
