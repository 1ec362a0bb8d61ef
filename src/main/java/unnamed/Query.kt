package unnamed

import com.wisecoders.dbschema.diagram.model.TreeUnit

/** A SQL query kept in a diagram. */
class Query(name: String, var text: String = "") : TreeUnit(name) {
    override val icon = Icon("icon-query")
}
