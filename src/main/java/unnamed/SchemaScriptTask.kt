/*
 * Generates a script for the chosen schema units and hands it to the AttachmentDialog that started
 * the task. A blank script only shows a message. Any other script replaces the dialog's text. On
 * failure, flags are refreshed before the exception is shown.
 */
package unnamed

import com.wisecoders.dbschema.dbms.scripts.model.FxGenerateScriptTask
import com.wisecoders.dbschema.diagram.model.TreeSelection
import com.wisecoders.dbschema.schema.Project

class SchemaScriptTask(
    selection: TreeSelection,
    private val dialog: AttachmentDialog,
    workspace: Workspace,
    project: Project,
) : FxGenerateScriptTask(
    workspace,
    project,
    selection,
    true,
    false,
    false,
    true,
    null,
) {
    override fun succeeded() {
        val script = sw.toString()

        if (script.isBlank()) {
            dialog.rx.showMessage(dialog.dialogPane.scene, dialog.rx.text("emptySchemaAttachmentError.text"))
            return
        }

        dialog.textArea.text = script
    }

    override fun failed() {
        dialog.rx.refresh()
        dialog.rx.showError(dialog.dialogPane.scene, exception)
    }
}
