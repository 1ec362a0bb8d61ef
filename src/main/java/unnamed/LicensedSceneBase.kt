/*
 * Gives scenes a shared license action button and shared license behaviour. It keeps one static
 * main-scene reference, set in init whenever the wrapped scene is a MainScene, and opens files
 * only if the license state allows it. It rewrites the button's label, subtitle and click action
 * from the current license state. After a license change, refreshLicenseViews refreshes the main
 * window's start screen and each Workspace's renewal tab.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.sys.licensing.states.CommunityEvaluableState
import com.wisecoders.dbschema.sys.licensing.states.CommunityState
import com.wisecoders.dbschema.sys.licensing.states.ExpiredState
import com.wisecoders.dbschema.sys.licensing.states.LicensedFloatingState
import com.wisecoders.dbschema.sys.licensing.states.LicensedState
import com.wisecoders.dbschema.sys.licensing.states.NoLicenseFloatingState
import com.wisecoders.dbschema.sys.licensing.states.TrialState
import java.io.File
import java.time.LocalDateTime
import javafx.concurrent.Task
import javafx.scene.Scene
import javafx.stage.Window
import org.apache.logging.log4j.LogManager

/**
 * Base class for scenes that want to reuse common license button/update handling.
 */
open class LicensedSceneBase(
    val scene: Scene,
    private val actionButton: ActionButton?,
    private val registeredMode: Boolean
) {

    /**
     * Button texts are looked up by key through this registry, for example "renewalRequired.text".
     */
    private val actions = ActionRegistry(LicensedSceneBase::class, this)

    companion object {
        private val log = ErrorLogger(LogManager.getLogger(javaClass.name.replace("\$Companion", "")))

        // One reference is shared by every instance: the most recently constructed
        // MainScene-backed instance sets it, and AppLifecycle clears and restores it during exit.
        private var mainScene: MainScene? = null

        @JvmStatic
        fun setMainScene(mainScene: MainScene?) {
            this.mainScene = mainScene
        }

        @JvmStatic
        fun getMainScene(): MainScene? {
            return mainScene
        }

        /** Starts a trial, then refreshes the license views. */
        @JvmStatic
        fun activateTrial() {
            LicenseStore.getInstance().startTrial()
            refreshLicenseViews()
        }

        /** After a license change: the main window's license button, and each project window's tabs and notice. */
        @JvmStatic
        fun refreshLicenseViews() {
            mainScene?.startScreen?.refreshActions()
            Window.getWindows().mapNotNull { it.scene as? Workspace }.forEach { it.refreshRenewalTab() }
        }
    }

    init {
        if (scene is MainScene) {
            setMainScene(scene)
        }
    }

    fun createOpenTask(file: File?): Task<*> {
        return FileOpenTask(file, this)
    }

    fun openFile(file: File) {
        // A ".dbs" file opens as a project only while the license state is valid; otherwise the
        // call returns without any message. Other files open in a new Workspace on the UI thread.
        if (file.getName().endsWith(".dbs")) {
            if (!LicenseStore.getInstance().state.isValid()) {
                return
            }
            ProjectOpenTask(scene, file).run()
        } else {
            UiRunner.runLater { Workspace.getFactory().open(Project(file.getName()), scene.window)?.openDesign(file, false) }
        }
    }


    /**
     * Returns true for an account-sourced license, or for any valid state that is not a trial, or
     * while a floating license is still being validated. Example: a valid TrialState gives false.
     */
    fun hasFullLicense(): Boolean {
        if (LicenseManager.getInstance().account.type == LicenseSource.ACCOUNT) return true
        val state = LicenseStore.getInstance().state
        return (state.isValid() && state !is TrialState) || state is NoLicenseFloatingState
    }


    fun refreshLicenseButton() {
        // Scenes built without a button skip the refresh.
        if (actionButton == null) return
        val now: LocalDateTime = DateDiff.toDateTime(LicenseManager.getInstance().clock.current())
        val state = LicenseStore.getInstance().state
        // A branch that does not set the label, subtitle or action keeps what the previous refresh
        // set. For example, LicensedFloatingState outside registeredMode changes nothing, and
        // NoLicenseFloatingState keeps the old subtitle.
        when (state) {
            is ExpiredState -> {
                actionButton.setLabel(actions.text("renewalRequired.text"))
                actionButton.setSubtitle(actions.text("altRenew.text"))
                actionButton.setOnAction { openUrlPage(LicenseManager.getInstance().licenses.find(state.licenseId).upgradeUrl()) }
            }

            is LicensedState -> {
                val licenses = LicenseManager.getInstance().licenses
                val currentLicense = licenses.find(state.licenseId)
                val remainingDays = DateDiff.daysBetween(now, LicenseManager.getInstance().upgrades.expiry(currentLicense))
                // The upgrade warning needs fewer than 14 days left and a license not marked
                // perpetual; a null perpetual flag counts as not perpetual. Example: 10 days left
                // fills {xxx} with 10, and -3 days switches to the "getUpgrades" text.
                if (remainingDays < 14 && currentLicense.isPerpetual() != true) {
                    val label = if (remainingDays < 0)
                        actions.text("getUpgrades.text")
                    else
                        actions.text("upgradesExpires.text").replace("\\{xxx\\}".toRegex(), remainingDays.toString())
                    actionButton.setLabel(label)
                    actionButton.setSubtitle(actions.text("altRenew.text"))
                    actionButton.setOnAction { openUrlPage(currentLicense.upgradeUrl()) }
                } else if (registeredMode) {
                    actionButton.setLabel(actions.text(licensedTextKey(currentLicense.type)))
                    actionButton.setSubtitle(actions.text("altRegistered.text"))
                    actionButton.setOnAction { AboutDialog(scene.window).showDialog() }
                } else {
                    actionButton.setLabel("")
                }
            }

            is TrialState -> {
                val trialRemaining = DateDiff.daysBetween(now, state.trialEnd)
                actionButton.setOnAction { BrowserLauncher.getInstance().openUrl(scene, ProductCode.getInstance().purchaseUrl()) }
                // Under 5 trial days the label counts down; for example, 3 days left puts 3 into
                // "proExpires". From 5 days on it offers a purchase.
                if (trialRemaining < 5) {
                    actionButton.setLabel(actions.text("proExpires.text").replace("\\{xxx\\}".toRegex(), trialRemaining.toString()))
                    actionButton.setSubtitle(actions.text("altTrial.text"))
                } else {
                    actionButton.setLabel(actions.text("purchasePro.text"))
                    actionButton.setSubtitle(actions.text("altTrial.text"))
                }
            }

            is CommunityEvaluableState -> {
                actionButton.setLabel(actions.text("activateTrial.text"))
                actionButton.setSubtitle(actions.text("altEvaluable.text"))
                // Clicking stops the license checks first, then starts the trial, which also
                // refreshes every license view, and only then reports success.
                actionButton.setOnAction { AppLifecycle.stopLicenseChecks(); activateTrial(); actions.showMessage(scene, "activateTrialSucceed") }
            }

            is LicensedFloatingState -> {
                if (registeredMode) {
                    actionButton.setLabel(actions.text(floatingLicensedTextKey(state.licenseType)))
                    actionButton.setSubtitle(actions.text("altRegistered.text"))
                    actionButton.setOnAction { AboutDialog(scene.window).showDialog() }
                }
            }

            is NoLicenseFloatingState -> {
                actionButton.setLabel(actions.text("validatingFloatingLicense.text"))
                actionButton.setOnAction(null)
            }

            is CommunityState -> {
                actionButton.setLabel(actions.text("purchasePro.text"))
                actionButton.setSubtitle(actions.text("altCommunity.text"))
                actionButton.setOnAction { BrowserLauncher.getInstance().openUrl(scene, ProductCode.getInstance().purchaseUrl()) }
            }
        }
        // Visibility is decided after the label and action are set, by the button's own
        // shouldShow.
        actionButton.setVisible(actionButton.shouldShow())
    }

    private fun licensedTextKey(type: LicenseType): String = when (type) {
        LicenseType.ARCHITECT -> "licensedArchitect.text"
        LicenseType.PRO       -> "licensedPro.text"
    }

    private fun floatingLicensedTextKey(type: LicenseType): String = when (type) {
        LicenseType.ARCHITECT -> "licensedArchitectFloating.text"
        LicenseType.PRO       -> "licensedProFloating.text"
    }

    /**
     * Opens an upgrade/renewal URL, unless the current workspace is busy.
     */
    private fun openUrlPage(url: String?) {
        // A click is ignored while the scene is a busy Workspace.
        val designerScene: Workspace? = scene as? Workspace
        if (designerScene != null && designerScene.isBusy()) return
        BrowserLauncher.getInstance().openUrl(scene, RenewalUrl.getInstance().format(url))
    }

}
