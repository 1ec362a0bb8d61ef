/*
 * Builds a menu that fills itself each time it opens. createMenu returns a menu holding one
 * placeholder item. When the menu starts showing, populateMenu clears it and lists every unit of
 * the chosen kind across all of the project's diagrams. Choosing an item passes that unit to
 * UnitOpener.
 */
package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.diagram.model.TreeUnit
import com.wisecoders.dbschema.schema.Script

import javafx.event.ActionEvent
import javafx.event.Event
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem

/**
 * Builds the menu for reopening the queries, scripts or browses of all diagrams.
 */
object ReopenMenus {

    fun createMenu(scene: ProjectScene, unitClass: Class<*>, flag: Boolean): Menu {
        val menu = Menu(scene.bundle().menuText("reopenWithDots.text"), StringBundle.blankGraphic())
        // Placeholder so the menu can be shown; the real items are filled in when it opens.
        menu.items.add(MenuItem("Blind"))
        menu.setOnShowing { event -> populateMenu(menu, scene, unitClass, event) }
        return menu
    }

    private fun openUnit(scene: ProjectScene, unit: AbstractUnit, event: ActionEvent) {
        // The cast throws if the unit is not a TreeUnit.
        UnitOpener.open(scene, unit as TreeUnit)
    }

    private fun populateMenu(menu: Menu, scene: ProjectScene, unitClass: Class<*>, event: Event) {
        menu.items.clear()
        for (diagram in scene.project().diagrams) {
            // Query selects each diagram's queries and Script selects its scripts; any other class
            // falls back to browses.
            val iterator = (if (unitClass == Query::class.java) diagram.queries else if (unitClass == Script::class.java) diagram.scripts else diagram.browses).iterator()
            while (iterator.hasNext()) {
                val unit = iterator.next()
                val item = MenuItem(diagram.toString() + " / " + unit.name, unit.icon.graphic())
                item.setOnAction { event -> openUnit(scene, unit, event) }
                menu.items.add(item)
            }
        }
        // If there are no diagrams or no matching units, one disabled entry is added so the menu
        // does not open empty.
        if (menu.items.isEmpty()) {
            val item = MenuItem("Nothing to Reopen")
            item.isDisable = true
            menu.items.add(item)
        }
    }
}
