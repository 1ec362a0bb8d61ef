package unnamed

import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.RadioButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.VBox

/** Chooses the light or the dark theme; OK applies it to the open windows and keeps it. */
class ThemeDialog(scene: Scene) : BaseDialog(scene.window) {

    private val group = ToggleGroup()

    override fun createContentPane(): Node = VBox().withSpacing().withPadding(16.0).withChildren(
        *Theme.names.map { name ->
            rx.radioButton(name, name == Theme.current()).apply { toggleGroup = group; userData = name }
        }.toTypedArray()
    )

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        (group.selectedToggle as? RadioButton)?.let { Theme.select(it.userData as String) }
        return DialogResult.CLOSE
    }
}
