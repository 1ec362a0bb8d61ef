/*
 * A license notice dialog whose style class and buttons depend on the NoticeType it is given. The
 * current license id is read once at construction. It fills the content text, the support subject
 * and the renewal link. Button names match the ActionBinding methods that handle them.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.control.Label
import javafx.stage.Window

class LicenseNoticeDialog(
    window: Window,
    private val workspace: Workspace,
    private val kind: NoticeType
) : BaseDialog(window = window, styleClass = kind.name.lowercase()) {
    /**
     * This is empty when there is no current license, and that empty id is then used in the
     * content, the subject and the renewal URL.
     */
    private val supportSubject = LicenseStore.currentLicense()?.licenseId().orEmpty()

    override fun createContentPane(): Node {
        return Label(rx.text("content.text", supportSubject))
    }

    override fun createButtons() {
        when (kind) {
            NoticeType.NO_RENEWAL_WHILE_LICENSED -> {
                addActionButton("buyRenewal")
                addCloseButton()
            }
            NoticeType.NO_RENEWAL_WHILE_UNLICENSED -> {
                addActionButton("contactSupport")
                addActionButton("registerLicense")
                addCloseButton()
            }
            NoticeType.REFRESH_FAILED -> {
                addActionButton("contactSupport")
                addCloseButton()
            }
            // For this kind, the only button both refreshes the workspace's renewal tab and closes
            // the dialog, so no separate close button is added.
            NoticeType.REFRESH_SUCCEEDED -> addActionButton("refreshRenewalTabAndClose")
        }
    }

    @ActionBinding
    fun refreshRenewalTabAndClose() {
        workspace.refreshRenewalTab()
        close()
    }

    @ActionBinding
    fun contactSupport() {
        // The support dialog is owned by this dialog's window and is given a subject built from
        // the same license id.
        SupportDialog(dialogScene().window)
            .subject(rx.text("supportSubject.text", supportSubject))
            .showDialog()
    }

    @ActionBinding
    fun registerLicense() {
        LicenseRegistrationDialog(dialogScene()).showDialog()
    }

    @ActionBinding
    fun buyRenewal() {
        BrowserLauncher.openUrl(dialogScene(), RenewalUrl.format(supportSubject))
    }
}
