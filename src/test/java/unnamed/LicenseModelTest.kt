/*
 * Checks how each license state drives the UI and the stored state. It covers the label and
 * subtitle of the license button, starting a trial from that button, and the task that ends an
 * overdue trial. It also covers reading a stored trial back, refusing a bad key, and passing a
 * state change on to open project windows. The last checks are the state checker's 45-day rule,
 * the trial day badge and the notice dialog buttons. Each test instance pins the license manager's
 * clock to one fixed moment, so every day count is exact. The store and the manager are shared
 * singletons, so the after-each step restores the system clock and a fresh evaluable state for the
 * next test. UI work runs through FxTest.run.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.sys.licensing.states.BaseLicenseState
import com.wisecoders.dbschema.sys.licensing.states.CommunityEvaluableState
import com.wisecoders.dbschema.sys.licensing.states.CommunityState
import com.wisecoders.dbschema.sys.licensing.states.ExpiredState
import com.wisecoders.dbschema.sys.licensing.states.LicensedState
import com.wisecoders.dbschema.sys.licensing.states.NoLicenseFloatingState
import com.wisecoders.dbschema.sys.licensing.states.TrialState
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import javafx.scene.control.DialogPane
import javafx.scene.control.TabPane
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LicenseModelTest {
    /**
     * Every expected date is derived from this moment, so a trial built as now.plusDays(3) is
     * exactly three days away on the fixed clock.
     */
    private val now: LocalDateTime = LocalDateTime.of(2025, 3, 10, 12, 0)
    /**
     * The singleton keeps its state between tests, so each test sets the state it needs and reset
     * puts back a neutral one.
     */
    private val store = LicenseStore.getInstance()

    init {
        // JUnit makes a new instance per test by default, so this pinning runs before every test,
        // with the registration method cleared to NONE.
        LicenseManager.getInstance().clock = fixedClock(now)
        AppSettings.registrationMethod().set(LicenseSource.NONE.name)
    }

    @AfterEach
    fun reset() {
        // The window list is copied first so that closing stages does not change the list being
        // walked.
        FxTest.run { Window.getWindows().toList().forEach { (it as? Stage)?.close() } }
        LicenseManager.getInstance().clock = LicenseManager.SystemClock
        store.state = CommunityEvaluableState()
    }

    /**
     * Both methods give the same epoch millis, taken from the local time in the system zone, so
     * the license date equals the current time.
     */
    private fun fixedClock(at: LocalDateTime) = object : LicenseDataSource {
        override fun now() = at.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        override fun licenseDate() = now()
    }

    /**
     * Builds a fresh button for the given state on the FX thread and returns the button, its scene
     * base and the full-license flag read right after the refresh.
     */
    private fun button(state: BaseLicenseState) = FxTest.run {
        store.state = state
        val button = ActionButton()
        val base = LicensedSceneBase(Scene(Pane()), button, true)
        base.refreshLicenseButton()
        Triple(button, base, base.hasFullLicense())
    }

    @Test
    fun licenseButtonBranches() {
        // A trial ending in three days and one hour still reads as 3 days, while the same state
        // ten days out shows the buy label with a Trial subtitle.
        assertEquals("Trial ends in 3 days", button(TrialState(now.plusDays(3).plusHours(1))).first.getLabel())
        val (trial, _, trialFull) = button(TrialState(now.plusDays(10)))
        assertEquals("Buy PRO" to "Trial", trial.getLabel() to trial.getSubtitle())
        assertFalse(trialFull)
        val expired = button(ExpiredState("L-1", "key")).first
        assertEquals("Renewal required" to "Renew your license", expired.getLabel() to expired.getSubtitle())
        // The license with id L-1 is registered before LicensedState("L-1", ...) is built, and its
        // upgrade date is one year ahead; the floating state also counts as full, and the
        // community state does not.
        LicenseManager.getInstance().licenses.add(License("L-1", "a@b.c", LicenseType.PRO, LicenseType2.COMMERCIAL, true, now.toLocalDate().plusYears(1)))
        val licensed = button(LicensedState("L-1", "key"))
        assertEquals("PRO edition" to "Registered", licensed.first.getLabel() to licensed.first.getSubtitle())
        assertTrue(licensed.third)
        assertTrue(button(NoLicenseFloatingState("h:1")).third)
        assertFalse(button(CommunityState(now)).third)
    }

    @Test
    fun activateTrialFromButtonStartsTrial() {
        val (button, base, _) = button(CommunityEvaluableState())
        assertEquals("Activate trial", button.getLabel())
        // Firing the button and refreshing in one FX block means the label read next already
        // reflects the new trial.
        FxTest.run { button.fire(); base.refreshLicenseButton() }
        val state = store.state as TrialState
        // The trial ends exactly TRIAL_DAYS after the fixed now, and the state checker is left
        // running.
        assertEquals(now.plusDays(LicenseStore.TRIAL_DAYS), state.trialEnd)
        assertEquals("Buy PRO", button.getLabel())
        assertTrue(store.checker.isRunning())
    }

    @Test
    fun dueTransitionEndsTrial() {
        // A trial one minute from its end survives the task, while one a minute past it becomes a
        // community state starting at now and is written as COMMUNITY to license.properties.
        store.state = TrialState(now.plusMinutes(1))
        DueTransitionsTask(store).run()
        assertTrue(store.state is TrialState)
        store.state = TrialState(now.minusMinutes(1))
        DueTransitionsTask(store).run()
        assertEquals(now, (store.state as CommunityState).startDate())
        assertTrue(DataFolder.file("license.properties").readText().contains("state=COMMUNITY"))
    }

    /** The state a new start reads from a license.properties holding a trial that ends at [end]. */
    private fun storedTrial(end: LocalDateTime): BaseLicenseState {
        // The data folder property is pointed at a temp folder holding only the crafted file, and
        // the state is read through the store; the old value goes back in finally even if reading
        // throws.
        val home = System.getProperty(DataFolder.PROPERTY)
        val folder = Files.createTempDirectory("license").toFile()
        File(folder, "license.properties").writeText("state=TRIAL\ntrial.end=$end\n")
        System.setProperty(DataFolder.PROPERTY, folder.path)
        try {
            return LicenseStore.getInstance().state
        } finally {
            System.setProperty(DataFolder.PROPERTY, home)
        }
    }

    @Test
    fun storedTrialLongerThanATrialIsRefused() {
        // An end exactly TRIAL_DAYS ahead is kept as it is, while a far-future end is refused and
        // replaced by a community state that starts at now.
        assertEquals(now.plusDays(LicenseStore.TRIAL_DAYS), (storedTrial(now.plusDays(LicenseStore.TRIAL_DAYS)) as TrialState).trialEnd)
        assertEquals(now, (storedTrial(LocalDateTime.of(2099, 12, 31, 0, 0)) as CommunityState).startDate())
    }

    @Test
    fun refusedKeyLeavesTheStoredKey() {
        // After storeKey throws on a key whose signature does not check out, license.key still
        // holds the text written before.
        val keyFile = DataFolder.file("license.key").apply { writeText("stored key") }
        assertThrows(Exception::class.java) { store.storeKey("id=L-9\nsignature=AAAA") }
        assertEquals("stored key", keyFile.readText())
    }

    @Test
    fun licenseChangeReachesOpenProjectWindows() {
        // The trial already ended a minute ago, but the project window still shows Trial on its
        // second tab until the due task runs and turns it into Free Edition.
        store.state = TrialState(now.minusMinutes(1))
        val workspace = FxTest.run { Workspace.getFactory().open(Project("Licensed"), null)!! }
        fun tabs() = FxTest.run { (workspace.root.lookup(".tab-pane") as TabPane).tabs.map { it.text } }
        assertEquals("Trial", tabs()[1])
        DueTransitionsTask(store).run()
        assertEquals("Free Edition", tabs()[1])
        // With an expired state and refreshLicenseViews, the window drops to one tab and some open
        // window shows a dialog pane with the no_renewal_while_unlicensed style class.
        LicenseManager.getInstance().licenses.add(License("L-2", "a@b.c", LicenseType.PRO, LicenseType2.COMMERCIAL, true, now.toLocalDate()))
        store.state = ExpiredState("L-2", "key")
        FxTest.run { LicensedSceneBase.refreshLicenseViews() }
        assertEquals(1, tabs().size)
        assertNotNull(FxTest.run { Window.getWindows().firstNotNullOfOrNull { it.scene.root.lookup(".no_renewal_while_unlicensed") as? DialogPane } })
    }

    @Test
    fun stateChecker45DayRuleOverrideAndCallback() {
        var override: Boolean? = null
        val trials = ArrayList<Boolean>()
        // The checker gets the fixed clock, a supplier of the nullable override and a callback
        // that records one boolean per check.
        val checker = LicenseStateChecker(fixedClock(now), { override }, { trials.add(it) })
        // Community use counts as valid at 44 days and stops at 45, unless the override is true,
        // which accepts even 90 days.
        assertTrue(checker.isLicenseValid(CommunityState(now.minusDays(44))))
        assertFalse(checker.isLicenseValid(CommunityState(now.minusDays(45))))
        override = true
        assertTrue(checker.isLicenseValid(CommunityState(now.minusDays(90))))
        assertFalse(checker.isLicenseValid(TrialState(now)))
        // There are four checks and four recorded values, and only the trial check reports true.
        assertEquals(listOf(false, false, false, true), trials)
    }

    /**
     * The label is found by the h1 style class and by text containing end or left, so other h1
     * labels are left out.
     */
    private fun badge(days: Long): List<Label> = FxTest.run {
        val pane = EditionsPane(TrialState(now.plusDays(days)))
        pane.lookupAll(".h1").filterIsInstance<Label>().filter { it.text.contains("end") || it.text.contains("left") }
    }

    @Test
    fun welcomePaneDayBadge() {
        // Zero and one day use words, five days carries the warning colour in its style, and six
        // days shows a plain count.
        assertEquals("ends today", badge(0).single().text)
        assertEquals("ends tomorrow", badge(1).single().text)
        assertTrue(badge(5).single().style.contains("#d9534f"))
        assertEquals("Architect Trial - 6 days left", badge(6).single().text)
    }

    @Test
    fun noticeKindsButtons() {
        // Builds one notice dialog per NoticeType on its own stage and records the texts of its
        // buttons in order.
        val texts = FxTest.run {
            val workspace = Workspace(Project("Notice"), null)
            NoticeType.entries.associateWith { kind ->
                LicenseNoticeDialog(Stage().apply { scene = Scene(Pane()) }, workspace, kind).apply { prepare() }.dialogPane.buttonTypes.map { it.text }
            }
        }
        assertEquals(listOf("Buy renewal", "Close"), texts[NoticeType.NO_RENEWAL_WHILE_LICENSED])
        assertEquals(listOf("Contact support", "Register license", "Close"), texts[NoticeType.NO_RENEWAL_WHILE_UNLICENSED])
        assertEquals(listOf("Contact support", "Close"), texts[NoticeType.REFRESH_FAILED])
        assertEquals(listOf("OK"), texts[NoticeType.REFRESH_SUCCEEDED])
    }
}
