package unnamed

import java.util.Optional
import javafx.event.ActionEvent
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.layout.Region
import javafx.stage.Modality
import javafx.stage.Window
import javafx.stage.WindowEvent

/** What [BaseDialog.apply] decides: whether the dialog closes. */
enum class DialogResult { CLOSE, DO_NOT_CLOSE }

/** What a dialog opened from a project window needs of it. */
interface DialogContext {
    fun getWorkspace(): Workspace
}

/**
 * The program's dialog: its content and buttons are built when it is first shown; OK runs
 * [apply], which decides whether the dialog closes; its texts and actions are in [rx].
 */
abstract class BaseDialog(
    window: Window?,
    modality: Modality = Modality.APPLICATION_MODAL,
    styleClass: String? = null,
) : Dialog<Any?>() {

    constructor(context: DialogContext) : this(context.getWorkspace().window)

    constructor(context: DialogContext, modality: Modality) : this(context.getWorkspace().window, modality)

    val rx = ActionRegistry(this::class, this)

    private var prepared = false

    init {
        window?.let { initOwner(it) }
        initModality(modality)
        isResizable = true
        styleClass?.let { dialogPane.styleClass.add(it) }
        // Cancel and close buttons give no result, so a cancelled dialog shows as an empty Optional.
        setResultConverter { button -> if (button == null || button.buttonData.isCancelButton) null else button }
    }

    abstract fun createContentPane(): Node

    abstract fun createButtons()

    open fun apply(): DialogResult = DialogResult.CLOSE

    /** Builds the content and the buttons once. */
    fun prepare() {
        if (prepared) return
        prepared = true
        title = rx.textOrNull("dialog.title.text") ?: title
        if (headerText == null) headerText = rx.textOrNull("dialog.header.text")
        dialogPane.content = createContentPane()
        createButtons()
        rx.refresh()
    }

    /** Shows the dialog and waits until it closes; empty when it was cancelled. */
    open fun showDialog(): Optional<*> {
        prepare()
        return showAndWait()
    }

    fun dialogScene(): Scene = dialogPane.scene

    fun setDialogTitleAndHeader() {
        title = rx.text("dialog.title.text")
        headerText = rx.textOrNull("dialog.header.text")
    }

    /** [node] takes the focus once the window shows (showAndWait fires the dialog's shown event before that). */
    fun setInitFocusedNode(node: Node) {
        dialogScene().window.addEventHandler(WindowEvent.WINDOW_SHOWN) { node.requestFocus() }
    }

    fun showError(keyOrText: String) = rx.showError(dialogScene(), keyOrText)

    private fun addButton(type: ButtonType, onAction: ((ActionEvent) -> Unit)? = null): ButtonType {
        dialogPane.buttonTypes.add(type)
        val button = dialogPane.lookupButton(type)
        if (onAction != null) button.addEventFilter(ActionEvent.ACTION, onAction)
        return type
    }

    /** OK runs [apply]; the dialog stays open when it answers [DialogResult.DO_NOT_CLOSE]. */
    fun addOkButton() = addButton(ButtonType.OK) { if (apply() == DialogResult.DO_NOT_CLOSE) it.consume() }

    fun addCancelButton() = addButton(ButtonType.CANCEL)

    fun addCloseButton() = addButton(ButtonType.CLOSE)

    /** A button that runs the action [name] and leaves the dialog open. */
    fun addActionButton(name: String, data: ButtonBar.ButtonData = ButtonBar.ButtonData.OTHER): ButtonType {
        val type = addButton(ButtonType(rx.text("$name.text"), data)) { it.consume(); rx.invoke(name) }
        rx.bind(dialogPane.lookupButton(type), name)
        return type
    }

    fun addHelpButton(page: String) = addButton(ButtonType(rx.textOrNull("help.text") ?: "Help", ButtonBar.ButtonData.HELP)) {
        it.consume()
        BrowserLauncher.openPage(dialogScene(), page)
    }

    companion object {
        @JvmStatic
        fun setPreferredSize(region: Region, width: Double, height: Double) {
            region.setPrefSize(width, height)
        }
    }
}
