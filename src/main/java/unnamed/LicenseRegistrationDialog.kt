/*
 * Builds a modal dialog that registers the application in one of three ways, picked with radio
 * buttons: an account login by email, a license key pasted in or loaded from a file, or an FLS
 * host and port. The selected toggle brings the matching pane to the front of a stack and
 * refreshes the email prompt and the method description. register checks the email, then hands off
 * to the method's own checks and returns a task or null. An AI-account mode locks the dialog to
 * account login and shows a reduced layout.
 */
package unnamed

import com.sanctionco.jmail.JMail
import com.wisecoders.dbschema.sys.licensing.api_clients.activation.model.ErrorActivationResponse
import com.wisecoders.dbschema.sys.licensing.api_clients.activation.model.SuccessActivationResponse
import java.io.IOException
import javafx.beans.InvalidationListener
import javafx.concurrent.Task
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.ButtonBar
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.Label
import javafx.scene.control.RadioButton
import javafx.scene.control.TextArea
import javafx.scene.control.Toggle
import javafx.scene.control.ToggleGroup
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.apache.logging.log4j.LogManager

/**
 * aiAccountLogin is read by the init blocks, by the layout and by the purchase link, so it fixes
 * the dialog's mode for its whole life.
 */
class LicenseRegistrationDialog(private val scene: Scene, private val aiAccountLogin: Boolean = false) :
    ResultDialog(scene.window) {

    // Must run before the controls below are created
    init {
        // Title and header are changed only in AI-account mode; otherwise those set by
        // ResultDialog stay.
        if (aiAccountLogin) {
            rx.section("aiAccountLogin")
            setDialogTitleAndHeader()
        }
    }

    private val accountRadio = rx.radioButton("radioAccount", true)
    private val licenseKeyRadio: RadioButton = rx.optionRadioButton("radioLicenseKey")
    private val flsRadio: RadioButton = rx.optionRadioButton("radioFLS")
    /**
     * The group is filled in the init block below, so the radios are exclusive only after that
     * runs.
     */
    private val methodToggleGroup: ToggleGroup = ToggleGroup()
    private val licenseField: TextArea = rx.textArea("licenseField").apply { LayoutHelper.growing(this) }
    private val emailField = rx.textField("emailField")
    private val hostField = rx.textField("hostField")
    private val portField = rx.textField("portField")
    private val serverHostLabel = rx.label("serverHostLabel")
    private val serverPortLabel = rx.label("serverPortLabel")
    private val licenseInfo = HintLabel("", false).apply { styleClass.addAll("font-italic", "text-muted") }
    private val methodDescription =
        Label().apply { styleClass.addAll("font-italic", "text-muted", "text-center"); isWrapText = true }

    /**
     * The three panes start empty; createContentPane fills them and stacks them, so
     * onToggleSelected can reorder them before they hold any content.
     */
    private val accountPane = VBox()
    private val licenseKeyPane = VBox()
    private val flsPane = GridPane()

    init {
        methodToggleGroup.toggles.addAll(accountRadio, licenseKeyRadio, flsRadio)
        licenseField.textProperty().addListener(InvalidationListener { rx.refresh() })
        emailField.text = AppSettings.email().get()
        hostField.text = AppSettings.flsHost().get()
        portField.text = AppSettings.flsPort().get()

        // The flag is computed by a lambda, so it follows the current setting each time it is
        // evaluated. customerArea, sendAccountLoginEmail, unregister and downloadLicense bind to
        // this same flag name.
        rx.flag("flagIsRegisteredInDbSchemaAccount") { AppSettings.isRegisteredInAccount() }

        // Registered before any radio is selected below, so the initial selection already brings a
        // pane forward and sets the texts. A change listener runs only when the toggle actually
        // changes.
        methodToggleGroup.selectedToggleProperty().addListener { _, _, newToggle ->
            onToggleSelected(newToggle!!)
            updatePromptText()
            updateDescription()
            rx.refresh()
        }

        // Called directly because the selection below may not fire the listener; selecting a radio
        // that is already selected is no change.
        updatePromptText()
        updateDescription()
        // In AI-account mode only account login can be chosen, whatever license source is
        // currently active.
        if (aiAccountLogin) {
            accountRadio.isSelected = true
            licenseKeyRadio.isDisable = true
            flsRadio.isDisable = true
            rx.section("aiAccountLogin")
        } else {
            // A missing license (NONE) opens on the account tab, the same as an account license.
            when (LicenseManager.getInstance().account.type) {
                LicenseSource.NONE, LicenseSource.ACCOUNT -> accountRadio.isSelected = true
                LicenseSource.LICENSE_KEY -> licenseKeyRadio.isSelected = true
                LicenseSource.ON_PREMISE_FLS -> flsRadio.isSelected = true
            }
        }
        // Run last, after the email field is filled, because it may disable that field.
        refreshLicenseStatus()
    }

    private fun updatePromptText() {
        // AI-account mode overrides the per-method prompt. With no toggle selected, the prompt is
        // empty.
        val promptText = if (aiAccountLogin) {
            rx.text("emailField.promptText.text.aiAccountLogin")
        } else when (methodToggleGroup.selectedToggle) {
            accountRadio -> rx.text("emailField.promptText.text.account")
            licenseKeyRadio -> rx.text("emailField.promptText.text.key")
            flsRadio -> rx.text("emailField.promptText.text.fls")
            else -> ""
        }
        emailField.promptText = promptText
    }

    private fun updateDescription() {
        methodDescription.text = when (methodToggleGroup.selectedToggle) {
            accountRadio -> rx.text("methodDescription.text.account")
            licenseKeyRadio -> rx.text("methodDescription.text.key")
            flsRadio -> rx.text("methodDescription.text.fls")
            else -> ""
        }
    }

    /**
     * toFront only changes stacking order. All three panes stay in the StackPane, and the front
     * one is drawn over the others. A toggle that is not one of the three radios does nothing.
     */
    fun onToggleSelected(toggle: Toggle) {
        when (toggle) {
            accountRadio -> accountPane.toFront()
            licenseKeyRadio -> licenseKeyPane.toFront()
            flsRadio -> flsPane.toFront()
        }
    }

    override fun createContentPane(): Node {
        LayoutHelper.withSpacing(LayoutHelper.withPadding(LayoutHelper.withStyles(accountPane, "background-fx-base"))).apply {
            // AI-account mode shows an icon and a label instead of the download, customer-area and
            // unregister controls.
            if (aiAccountLogin) LayoutHelper.withChildren(this, IconFactory.icon("icons/welcome/cube.png").createNode(),
                rx.label("aiAccountLoginLabel")) else {
                LayoutHelper.withChildren(
                    this,
                    rx.button("downloadLicense"),
                    rx.createNode("customerArea"),
                    rx.createNode("unregister")
                )
            }
        }

        // ==== License Key Pane ==== //
        LayoutHelper.withChildren(
            LayoutHelper.withSpacing(LayoutHelper.withSpacing(LayoutHelper.withStyles(licenseKeyPane, "background-fx-base"))),
            licenseField,
            rx.createNode("loadFromFile")
        )

        // ==== FLS Pane ==== //
        GridBuilder.add(
            GridBuilder.add(
                GridBuilder.add(
                    GridBuilder.add(
                        GridBuilder.withColumns(
                            GridBuilder.withGap(LayoutHelper.withStyles(flsPane, "background-fx-base")),
                            intArrayOf(PREFERRED, PREFERRED)
                        ),
                        serverHostLabel, "0,0,r,c"
                    ),
                    hostField, "1,0,f,c"
                ),
                serverPortLabel, "0,1,r,c"
            ),
            portField, "1,1,f,c"
        )

        // ==== StackPane for Registration Types ==== //
        val stackPane = StackPane()
        // The order here is also the initial stacking order, so flsPane sits on top until the next
        // call reorders them.
        with(stackPane) { children.addAll(accountPane, licenseKeyPane, flsPane) }
        // Needed here because the selection made during init ran before the panes were in the
        // stack.
        onToggleSelected(methodToggleGroup.selectedToggle)

        // ==== JavaFX Layout ==== //
        val licenseInfoBox = LayoutHelper.withChildren(
            LayoutHelper.withSpacing(LayoutHelper.withAlignment(HBox(), Pos.CENTER)),
            licenseInfo,
            rx.button("copyLicenseInfoToClipboard"),
            rx.createNode("contactSupport")
        )
        val methodBox =
            LayoutHelper.withChildren(LayoutHelper.withAlignment(LayoutHelper.withSpacing(HBox()), Pos.CENTER), accountRadio, licenseKeyRadio, flsRadio)
        val descriptionBox = LayoutHelper.withChildren(LayoutHelper.withAlignment(HBox(), Pos.CENTER), methodDescription)
        val emailBox = LayoutHelper.withChildren(
            LayoutHelper.withAlignment(LayoutHelper.withSpacing(HBox()), Pos.CENTER), rx.label("emailLabel"),
            LayoutHelper.growing(emailField),
        )
        // In AI-account mode, the license info, method radios and description are left out,
        // leaving only the email row and the stacked panes.
        return LayoutHelper.withPadding(VBox()).apply {
            if (aiAccountLogin) LayoutHelper.withChildren(this, emailBox, LayoutHelper.growing(stackPane))
            else LayoutHelper.withChildren(
                this,
                licenseInfoBox,
                methodBox,
                descriptionBox,
                emailBox,
                LayoutHelper.growing(stackPane)
            )
        }
    }

    /**
     * Purchase goes to the left side of the button bar, apart from the other buttons.
     */
    override fun createButtons() {
        addActionButton("register")
        addHelpButton("licensing.html")
        addActionButton("purchase", ButtonBar.ButtonData.LEFT)
        addCancelButton()
    }

    @ActionBinding
    override fun apply(): DialogResult {
        // Apply only closes; all registration work runs through register.
        return DialogResult.CLOSE
    }

    @ActionBinding
    fun register(): Task<*>? {
        // A null text and a text of only spaces both end at the fillEmail error.
        val email = emailField.text?.trim()
        if (email.isNullOrBlank()) {
            showError("fillEmail")
            return null
        }
        // The address is checked with JMail's syntax validation before any method-specific step.
        if (!JMail.isValid(email)) {
            showError("invalidEmail")
            return null
        }

        return when {
            // While AppSettings.isRegisteredInAccount() is true, the value behind flagIsRegisteredInDbSchemaAccount,
            // no email is sent and the dialog only closes.
            accountRadio.isSelected -> if (!AppSettings.isRegisteredInAccount()) sendAccountLoginEmail() else {
                close()
                null
            }

            // The key text is checked for blankness here; parsing and compatibility checks happen
            // in registerLicenseKey.
            licenseKeyRadio.isSelected -> {
                if (licenseField.text.isNullOrBlank()) {
                    showError("fillFields")
                    return null
                }
                registerLicenseKey()
            }

            // With FLS selected, register checks only the email; registerFls checks the host and
            // port.
            flsRadio.isSelected -> registerFls()
            else -> {
                log.debug { "no registration method selected; this shouldn't happen" }
                null
            }
        }
    }

    /**
     * Returns null when it rejects the key or finishes without activation; otherwise it returns an
     * ActivationTask that completes the registration from its callbacks.
     */
    private fun registerLicenseKey(): Task<*>? {
        val licenseText = licenseField.text.trim()
        val license = try {
            // also is inline, so the return null calls inside it leave registerLicenseKey at once.
            // A floating license, or one that upgrades reports as not compatible, stops
            // registration before anything is stored.
            LicenseManager.getInstance().licenses.parse(licenseText).also {
                if (it is FloatingLicense) {
                    showError(rx.text("registerFloatingKeyNotAllowed.text", ProductInfo.productName()))
                    return null
                }
                if (!LicenseManager.getInstance().upgrades.isCompatible(it)) {
                    log.debug {
                        "license is not compatible with build or is not active " +
                                "licenseKeyId=[${it.licenseId()}], customerEmail=[${it.customerEmail()}]"
                    }
                    showError(rx.text("renewExpiredLicense.text", RenewalUrl.format(it.licenseId())))
                    return null
                }
            }
        } catch (e: Exception) {
            log.debug(e) { "failed to parse license key" }
            showError(rx.text("invalidLicense.text"))
            return null
        }

        // Shared by the local path and both activation callbacks. It stores the trimmed key text,
        // records LICENSE_KEY as the method and saves the email. Then it closes the dialog and
        // refreshes the license views.
        fun completeRegistration() {
            log.info {
                rx.text("registeringLicenseLog.text", license.licenseId(), license.customerEmail())
            }
            LicenseStore.getInstance().storeKey(licenseText)
            with(AppSettings.registrationMethod()) { set("LICENSE_KEY") }
            AppSettings.email().apply { set(emailField.text.trim()) }
            rx.showMessage(dialogPane.scene, "registrationSucceed")
            close()
            LicensedSceneBase.refreshLicenseViews()
        }

        // When isCompatibleLicense is false, the key is stored at once and no activation task is
        // created.
        if (!license.isCompatibleLicense()) {
            completeRegistration()
            return null
        }

        val email = emailField.text.trim()
        return ActivationTask(
            licenseText,
            license,
            AppSettings.installationId(),
            email,
            onSuccess = { response ->
                when (response) {
                    is SuccessActivationResponse -> completeRegistration()
                    is ErrorActivationResponse -> {
                        log.debug { response.message().toString() }
                        rx.showMessage(dialogPane.scene, response.message().toString())
                    }
                }
            },
            onFailure = { e ->
                log.debug(e)
                if (ActivationErrorDialog(
                        dialogScene(), license.licenseId(), AppSettings.installationId(), emailField.text.trim()
                    ).showDialog().isPresent
                ) completeRegistration()
            }
        )
    }

    private fun registerFls(): Task<*>? {
        // Null fields become empty strings, so a missing host or port ends at the fillFlsFields
        // error.
        val serverHost: String = hostField.text?.trim() ?: ""
        val serverPort: String = portField.text?.trim() ?: ""
        if (serverHost.isBlank() || serverPort.isBlank()) {
            showError("fillFlsFields")
            return null
        }
        // register has already rejected a blank email before this point.
        val email = emailField.text.trim()
        return FlsRegistrationTask(serverHost, serverPort, email, this)
    }

    private fun refreshLicenseStatus() {
        val existingLicense = LicenseStore.currentLicense()
        licenseInfo.setHint(
            if (existingLicense != null && LicenseManager.isBuildNewerThanUpgrades(existingLicense)) {
                rx.text("renewOutdatedBuild.text", RenewalUrl.format(existingLicense.licenseId()))
            } else {
                rx.text("currentLicense.text", LicenseStore.description())
            }
        )
        // The email cannot be edited while AppSettings.isRegisteredInAccount() is true.
        emailField.isDisable = AppSettings.isRegisteredInAccount()
        rx.refresh()
    }

    @ActionBinding
    fun purchase() {
        // AI-account mode opens the purchase page for the "ai" product code.
        BrowserLauncher.openUrl(scene, if (aiAccountLogin) ProductCode.purchaseUrl("ai") else ProductCode.purchaseUrl())
    }

    @ActionBinding(flag = "flagIsRegisteredInDbSchemaAccount")
    fun customerArea() {
        BrowserLauncher.openUrl(scene, CustomerPortalUrl.url())
    }

    @ActionBinding
    fun contactSupport() {
        SupportDialog(dialogScene().window).showDialog()
    }

    @ActionBinding(unlessFlag = "flagIsRegisteredInDbSchemaAccount")
    fun sendAccountLoginEmail(): Task<*>? {
        val email: String? = emailField.text?.trim()
        if (email == null || email.isBlank()) {
            rx.showMessage(dialogPane.scene, "fillEmail")
            emailField.requestFocus()
            return null
        }
        // The email is saved before the login task starts, so it stays saved even if the task
        // later fails.
        AppSettings.email().apply { set(email) }
        return EmailLoginTask(this, email)
    }


    internal fun showValidationCodeDialog(licenseId: Long, instanceId: String? = null) {
        // A cancelled input returns null and no task runs; otherwise the trimmed code is passed to
        // ValidationCodeTask together with this dialog.
        rx.input(dialogPane.scene, "validationCode", instanceId)
            ?.trim()?.let { code ->
                rx.runTask(ValidationCodeTask(this, licenseId, code))
            }
    }

    @ActionBinding(visibleFlag = "flagIsRegisteredInDbSchemaAccount")
    fun unregister() {
        // The status is refreshed after the unregister dialog closes, so the hint and the email
        // field's enabled state follow any change it made.
        UnregisterDialog(scene).showDialog()
        refreshLicenseStatus()
    }

    @ActionBinding
    fun copyLicenseInfoToClipboard() {
        // With no license text, nothing is copied and no message is shown.
        if (licenseInfo.text.isBlank()) return
        val clipboard = Clipboard.getSystemClipboard()
        val content = ClipboardContent()
        content.putString(licenseInfo.text)
        clipboard.setContent(content)

        rx.showMessage(dialogPane.scene, "contentCopiedToClipboard")
    }

    @ActionBinding(flag = "flagIsRegisteredInDbSchemaAccount")
    fun downloadLicense(): Task<*>? {
        return LicenseDownloadTask(this)
    }

    @ActionBinding
    fun loadFromFile() {
        // Canceling the chooser returns null and leaves the key field unchanged.
        val chosenFile = FileChooserHelper.chooseFile(dialogScene(), "Choose File", FileDialogMode.open, arrayOf(FileFilterType.TXT))
        if (chosenFile != null) {
            val seats: MutableList<String> = ArrayList()
            val indexes: MutableList<Int> = ArrayList()
            val sbKey = StringBuilder()
            try {
                // Each non-blank line is kept, trimmed, with a newline, and a line starting with
                // the end marker closes the current seat. The marker line is appended before the
                // check, so each seat keeps its own end line.
                chosenFile.bufferedReader().useLines { lines ->
                    lines.forEach { line: String ->
                        val trimmedLine = line.trim()
                        if (trimmedLine.isNotEmpty()) {
                            sbKey.append(trimmedLine).append("\n")
                        }
                        if (trimmedLine.startsWith("#### END ####")) {
                            seats.add(sbKey.toString())
                            sbKey.delete(0, sbKey.length)
                            // indexes holds 1-based seat numbers. After two blocks it is [1, 2],
                            // and picking 2 reads seats[1].
                            indexes.add(seats.size)
                        }
                    }
                }
                // Text after the last end marker, or a file with no marker, still becomes a seat.
                if (sbKey.isNotEmpty()) {
                    seats.add(sbKey.toString())
                }
                // With more than one seat the user picks one, starting at seat 1. A single seat is
                // filled in directly, and an empty file changes nothing.
                if (seats.size > 1) {
                    ChoiceDialog(1, indexes)
                        .apply { rx.setTexts(this, "chooseSeatDialog") }.showAndWait()
                        .ifPresent { seat: Int -> licenseField.text = seats[seat - 1] }
                } else if (seats.size == 1) {
                    licenseField.text = seats[0]
                }
            } catch (e: IOException) {
                // A read failure is shown to the user, and the key field keeps its earlier text.
                rx.showError(dialogScene(), e)
            }
        }
    }

    /**
     * One logger serves every dialog instance, and register and registerLicenseKey log through it.
     */
    companion object DialogCompanion {
        private val log = ErrorLogger(LogManager.getLogger(DialogCompanion::class.java.name.replace("\$Companion", "")))
    }
}
