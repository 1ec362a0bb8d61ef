/*
 * Lists the target's attachments beside a read-only preview of the selected one. The user can add
 * an attachment from a schema selection or a file, or remove the selected one. The list view shows
 * the list from target.attachments, and removal goes through that same call. The attach button
 * follows the target's attach-enabled property. Close is the only dialog button, and apply always
 * closes.
 */
package unnamed

import java.nio.charset.StandardCharsets
import java.nio.file.Files

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.WeakChangeListener
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.ListView
import javafx.scene.control.SplitPane
import javafx.scene.control.TextArea
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class AttachmentListDialog(private val target: AttachmentTarget) :
    BaseDialog(target.getWorkspace().getWindow()) {

    private val attachmentList = ListView<String>()
    private val previewArea = TextArea().apply {
        isWrapText = true
        isEditable = false
        applyStyle()
    }

    // Added weakly below, so the target's property does not keep a closed dialog alive.
    private val attachEnabledListener = ChangeListener<Boolean> { _, _, _ -> rx.refresh() }

    init {
        rx.flag("flagSelectedAttachment") { attachmentList.selectionModel.selectedItem != null }

        // Both this view and remove read target.attachments, so the view shows the entries that
        // remove acts on.
        attachmentList.items = target.attachments()

        attachmentList.setCellFactory { AttachmentCell(this) }

        // The preview always mirrors the selected item's text.
        attachmentList.selectionModel.selectedItemProperty().addListener { _, _, item ->
            previewArea.text = item; rx.refresh()
        }

        target.attachEnabledProperty().addListener(WeakChangeListener(attachEnabledListener))

        // Selecting the first entry fills the preview as soon as the dialog opens.
        if (attachmentList.items.isNotEmpty()) {
            attachmentList.selectionModel.selectFirst()
        }
    }

    override fun createContentPane(): Node {
        val splitPane = SplitPane(attachmentList, previewArea).apply {
            orientation = Orientation.HORIZONTAL
            prefWidth = 850.0
            prefHeight = 350.0
            Platform.runLater { setDividerPositions(0.25) }
        }

        VBox.setVgrow(splitPane, Priority.ALWAYS)

        val attachBtn = rx.button("attach").apply {
            // The button is disabled whenever the target's attach-enabled property is false.
            disableProperty().bind(target.attachEnabledProperty().not())
        }
        val openBtn = rx.button("openFile")
        val removeBtn = rx.button("remove")

        val buttonBar = VBox().asButtonBar().withChild(HBox().withPadding().withChildren(attachBtn, openBtn, removeBtn))

        return VBox().withChildren(splitPane, buttonBar)
    }

    override fun createButtons() {
        addCloseButton()
    }

    override fun apply(): DialogResult = DialogResult.CLOSE

    /**
     * Cancelling the schema selection, or choosing no units, ends here. Otherwise a new
     * AttachmentDialog generates the script, and attaching happens in that dialog.
     */
    @ActionBinding
    fun attach() {
        val schemaDialog = SchemaSelectionDialog(
            dialogScene(),
            rx.text("schemaSelectionDialogTitle.text"),
            target.getWorkspace().project(),
            null,
            true
        )
        schemaDialog.showDialog()
        if (schemaDialog.wasCancelled() || schemaDialog.selection().hasNoSelectedUnits()) return
        AttachmentDialog(target.getWorkspace(), schemaDialog.selection()).showDialog()
    }

    @ActionBinding
    fun openFile() {
        val file = FileChooserHelper.chooseFile(
            dialogScene(),
            rx.text("openFileTitle.text"),
            FileDialogMode.open,
            arrayOf(FileFilterType.ALL, FileFilterType.TXT, FileFilterType.MD,
                    FileFilterType.SQL, FileFilterType.GROOVY, FileFilterType.JSON, FileFilterType.XML),
        ) ?: return

        // The whole file is read as UTF-8. Read failures and failures from addAttachment are shown
        // as an error message, not thrown.
        try {
            val content = Files.readString(file.toPath(), StandardCharsets.UTF_8)
            if (content.isBlank()) {
                rx.showMessage(
                    dialogScene(),
                    rx.text("emptyFileError.text"),
                )
                return
            }
            target.addAttachment(content)
            // Selection uses the trimmed text, so it lands on the new entry only if the list holds
            // it in that form.
            attachmentList.selectionModel.select(content.trim())
        } catch (e: Exception) {
            rx.showError(dialogScene(), e)
        }
    }

    @ActionBinding(flag = "flagSelectedAttachment")
    fun remove() {
        // With nothing selected this does nothing, though the flag normally disables the action.
        val item = attachmentList.selectionModel.selectedItem ?: return
        target.attachments().remove(item)
        // The preview shows the item selected after the removal, never the removed text.
        previewArea.text = attachmentList.selectionModel.selectedItem
    }
}
