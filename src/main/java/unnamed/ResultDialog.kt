/*
 * Base dialog whose four constructors pass straight to BaseDialog. Its helper shows the dialog and
 * reports whether it was closed with a button whose data is OK_DONE.
 */
package unnamed

import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.stage.Modality
import javafx.stage.Window

abstract class ResultDialog : BaseDialog {

    constructor(dialogContext: DialogContext) : super(dialogContext)

    constructor(
        dialogContext: DialogContext,
        modality: Modality,
    ) : super(dialogContext, modality)

    constructor(owner: Window) : super(owner)

    constructor(owner: Window, modality: Modality) : super(owner, modality)

    /** Shows the dialog and tells whether it was closed with an OK_DONE button. */
    fun showDialogIsResultOkDone(): Boolean {
        showDialog()
        result?.let {
            // A null result, such as when the dialog is closed without a button, gives false. The
            // result must be a ButtonType, or the cast throws.
            if ((it as ButtonType).buttonData == ButtonBar.ButtonData.OK_DONE) {
                return true
            }
        }
        return false
    }
}
