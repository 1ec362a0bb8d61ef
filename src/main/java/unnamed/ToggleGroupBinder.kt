package unnamed

import javafx.scene.control.Toggle
import javafx.scene.control.ToggleGroup

/** Puts the toggles into one group, so selecting one unselects the others. */
class ToggleGroupBinder(toggles: Array<out Toggle>) {
    val group = ToggleGroup().apply { this.toggles.addAll(toggles) }
}
