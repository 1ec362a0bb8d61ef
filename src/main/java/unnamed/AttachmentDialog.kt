/*
 * Lets the user attach text to the workspace's attachment target and, optionally, ask a question
 * built from a saved template. Templates are loaded once into a list shown beside the text. Every
 * text change reorders them so matching ones come first, and add, edit and remove save the whole
 * list and reorder again. The selection constructor starts a script task whose success fills the
 * text area. On OK, apply checks the text, attaches it and, in ask mode, asks with the selected
 * template's prompt.
 */
package unnamed

import com.wisecoders.dbschema.dbms.scripts.model.FxGenerateScriptTask
import com.wisecoders.dbschema.diagram.model.TreeSelection

import javafx.application.Platform
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ListView
import javafx.scene.control.SplitPane
import javafx.scene.control.TextArea
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * The dialog is also its own DialogContext, returning the constructor's workspace from
 * getWorkspace.
 */
class AttachmentDialog(private val workspace: Workspace, initialText: String?) :
    ResultDialog(workspace), DialogContext {

    override fun getWorkspace(): Workspace = workspace

    /**
     * Ask mode starts selected. Attach-only disables the template panel and makes apply skip the
     * question.
     */
    private val askModeButton = rx.radioButton("modeAsk", true)

    private val attachOnlyButton = rx.radioButton("modeAttachOnly", false)

    /**
     * This one list is what add, edit and remove change before saving it whole through
     * TemplateStore.
     */
    private val templates = TemplateStore.load()
    private val templateList = ListView<TemplateItem>()

    /**
     * Internal so SchemaScriptTask can put the generated script here.
     */
    internal val textArea = TextArea(initialText).apply {
        isWrapText = true
        prefRowCount = 15
    }

    private val attachmentValid = rx.flag("flagValidAttachment") { !textArea.text.isNullOrBlank() }

    /**
     * Needs ask mode as well as non-blank text, so switching to attach-only clears it even when
     * text is present.
     */
    private val askEnabled = rx.flag("flagAskEnabled") { askModeButton.isSelected && !textArea.text.isNullOrBlank() }

    init {
        ToggleGroupBinder(arrayOf(askModeButton, attachOnlyButton))

        // Gates the edit and remove actions through their ActionBinding flag.
        rx.flag("flagSelectedTemplate") { templateList.selectionModel.selectedItem != null }

        // Mode and selection changes call rx.refresh so the flags that read them are recomputed.
        askModeButton.selectedProperty().addListener { _, _, _ -> rx.refresh() }
        attachOnlyButton.selectedProperty().addListener { _, _, _ -> rx.refresh() }

        templateList.setCellFactory { TemplateCell() }
        templateList.selectionModel.selectedItemProperty().addListener { _, _, _ -> rx.refresh() }
        templateList.setOnMouseClicked(TemplateClickHandler(this))

        // Each text change reorders the templates, which may change the selected one, before flags
        // refresh.
        textArea.textProperty().addListener { _, _, _ -> refreshList(); rx.refresh() }
        // Run once so an initial text already orders the list and a template gets selected.
        refreshList()
    }

    /**
     * Starts with no text, so the script produced for the selection becomes the text once the task
     * succeeds.
     */
    constructor(workspace: Workspace, selection: TreeSelection) : this(workspace, null) {
        rx.runTask(createScriptTask(selection))
    }

    override fun createContentPane(): Node {
        textArea.prefWidth = 600.0
        textArea.prefHeight = 400.0
        textArea.applyStyle()
        templateList.applyStyle()

        val leftPane = VBox().withSpacing().aligned(Pos.CENTER)

        val templateListLabel = rx.label("questionLabel")
        val templateButtons = HBox().withPadding()
            .withChildren(
                rx.button("add"),
                rx.button("edit"),
                rx.button("remove")
            )

        val leftPanel = leftPane
            .withChildren(
                templateListLabel,
                templateList,
                templateButtons
            )

        // Keeps the template panel's width when the window resizes, so extra space goes to the
        // text side.
        SplitPane.setResizableWithParent(leftPanel, false)
        // The whole template panel, buttons included, is disabled while attach-only is selected.
        leftPanel.disableProperty().bind(attachOnlyButton.selectedProperty())
        VBox.setVgrow(templateList, Priority.ALWAYS)

        val rightPane = VBox().withSpacing().aligned(Pos.CENTER)

        val attachmentLabel = rx.label("attachmentLabel")

        val rightPanel = rightPane
            .withChildren(
                attachmentLabel,
                textArea
            )

        VBox.setVgrow(textArea, Priority.ALWAYS)

        val splitPane = SplitPane(leftPanel, rightPanel).apply {
            orientation = Orientation.HORIZONTAL
            prefWidth = 850.0
            prefHeight = 450.0
            // set after layout, so the first layout pass does not override it
            Platform.runLater { setDividerPositions(0.35) }
        }

        VBox.setVgrow(splitPane, Priority.ALWAYS)

        return VBox().withSpacing().withPadding()
            .withChildren(
                HBox().withPadding()
                    .withChildren(askModeButton, attachOnlyButton),
                splitPane
            )
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    /**
     * Blank text keeps the dialog open with an error, and a missing target closes it without
     * attaching. In ask mode the text is attached first, then askQuestion gets the selected
     * template's prompt, or null when none is selected.
     */
    override fun apply(): DialogResult {
        if (textArea.text.isNullOrBlank()) {
            rx.showMessage(dialogPane.scene, rx.text("emptyAttachmentError.text"))
            return DialogResult.DO_NOT_CLOSE
        }

        val target = workspace.attachmentTarget() ?: return DialogResult.CLOSE
        target.addAttachment(textArea.text)

        if (askModeButton.isSelected) {
            val selected = templateList.selectionModel.selectedItem
            target.askQuestion(selected?.prompt())
        }

        return DialogResult.CLOSE
    }

    /**
     * First matching template wins. Failing that, the previous selection is kept if still listed,
     * or else the first item is picked if nothing is selected. Example: with A, B, C where only C
     * matches, the list becomes C, A, B and C is selected even if A was before.
     */
    private fun refreshList() {
        val query = textArea.text.orEmpty()
        val selected = templateList.selectionModel.selectedItem

        // Templates matching the current text are listed first
        val matching = templates.filter { it.matches(query) }
        val other = templates.filter { !it.matches(query) }
        val sorted = matching + other

        templateList.items.setAll(sorted)

        when {
            matching.isNotEmpty() -> templateList.selectionModel.select(matching.first())
            selected != null && sorted.contains(selected) -> templateList.selectionModel.select(selected)
            sorted.isNotEmpty() && templateList.selectionModel.selectedItem == null -> {
                templateList.selectionModel.selectFirst()
            }
        }

        rx.refresh()
    }

    /**
     * Cancelling, or getting a null template, leaves both the list and the store unchanged.
     */
    @ActionBinding
    fun add() {
        val dialog = TemplateEditDialog(workspace)
        if (!dialog.showDialogIsResultOkDone()) return

        val template = dialog.template() ?: return
        templates.add(template)
        TemplateStore.save(templates)
        refreshList()
    }

    @ActionBinding(flag = "flagSelectedTemplate")
    fun edit() {
        editSelected()
    }

    @ActionBinding(flag = "flagSelectedTemplate")
    fun remove() {
        // The confirmation comes before the selection is read, and nothing is removed if it is
        // declined.
        if (!rx.confirm(dialogPane.scene, "confirmDropTemplate")) return

        val selected = templateList.selectionModel.selectedItem ?: return
        templates.remove(selected)
        TemplateStore.save(templates)
        refreshList()
    }

    /**
     * The template at the selected item's index is replaced rather than a new one appended, so its
     * stored position is kept. An index of -1 (not found) does nothing.
     */
    private fun editSelected() {
        val selected = templateList.selectionModel.selectedItem ?: return
        val index = templates.indexOf(selected)
        if (index < 0) return

        val dialog = TemplateEditDialog(workspace, selected)
        if (!dialog.showDialogIsResultOkDone()) return

        val template = dialog.template() ?: return
        templates[index] = template
        TemplateStore.save(templates)
        refreshList()
    }

    /**
     * Passing this dialog lets the task write into textArea and show messages on this scene.
     */
    private fun createScriptTask(selection: TreeSelection): FxGenerateScriptTask {
        return SchemaScriptTask(selection, this, workspace, workspace.project())
    }
}
