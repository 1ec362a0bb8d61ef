package unnamed

import javafx.scene.control.Toggle
import javafx.scene.control.ToggleGroup

/** Puts the toggles in one group, so that one of them at most is selected. */
class ToggleGroupHelper(vararg toggles: Toggle) {
    val group = ToggleGroup().apply { this.toggles.addAll(toggles) }
}
