package unnamed

import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType

/** Builds an [Alert] step by step and shows it. */
class AlertBuilder(type: Alert.AlertType) {
    private val alert = Alert(type)

    fun owner(scene: Scene?) = apply { scene?.window?.let { alert.initOwner(it) } }

    fun title(title: String) = apply { alert.title = title }

    fun header(header: String?) = apply { alert.headerText = header }

    fun content(content: String) = apply { alert.contentText = content }

    fun buttonTypes(types: Array<ButtonType>) = apply { alert.buttonTypes.setAll(*types) }

    fun build(): Alert = alert

    /** Waits for an answer: the data of the pressed button, null when the alert was closed. */
    fun showAndGetButtonData(): ButtonBar.ButtonData? = alert.showAndWait().map { it.buttonData }.orElse(null)
}
