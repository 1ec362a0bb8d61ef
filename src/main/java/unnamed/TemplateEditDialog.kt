package unnamed

import javafx.scene.Node
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.VBox

/** Adds a question template, or edits [item]: its prompt and the keywords that make it match. */
class TemplateEditDialog(workspace: Workspace, item: TemplateItem? = null) : ResultDialog(workspace) {

    private val promptArea = TextArea(item?.prompt()).apply { isWrapText = true; prefRowCount = 4 }
    private val keywordsField = TextField(item?.keywords)

    override fun createContentPane(): Node {
        setInitFocusedNode(promptArea)
        return VBox().withSpacing().withPadding()
            .withChildren(rx.label("promptLabel"), promptArea, rx.label("keywordsLabel"), keywordsField)
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        if (promptArea.text.isNullOrBlank()) {
            showError("emptyPrompt")
            return DialogResult.DO_NOT_CLOSE
        }
        return DialogResult.CLOSE
    }

    /** The template as entered; null while the prompt is blank. */
    fun template(): TemplateItem? =
        promptArea.text?.takeIf { it.isNotBlank() }?.let { TemplateItem(it.trim(), keywordsField.text.orEmpty().trim()) }
}
