package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Function
import com.wisecoders.dbschema.schema.Table

/** Short descriptions of units, as plain text or HTML. */
object UnitTexts {
    fun describe(unit: AbstractUnit, html: Boolean): String {
        val kind = unit.javaClass.simpleName
        val detail = when (unit) {
            is Column -> "${unit.type} in ${unit.table.schema.name}.${unit.table.name}"
            is Table -> "${unit.columns.size} columns in ${unit.schema.name}"
            is Function -> "in ${unit.schema.name}"
            is ReferenceUnit -> "to ${unit.target.name}"
            else -> ""
        }
        return if (html) "<b>${escape(unit.name)}</b> $kind<br>${escape(detail)}".removeSuffix("<br>")
        else "${unit.name} $kind $detail".trim()
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
