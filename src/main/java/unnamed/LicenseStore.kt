package unnamed

import com.wisecoders.dbschema.sys.licensing.states.BaseLicenseState
import com.wisecoders.dbschema.sys.licensing.states.CommunityEvaluableState
import com.wisecoders.dbschema.sys.licensing.states.CommunityState
import com.wisecoders.dbschema.sys.licensing.states.ExpiredState
import com.wisecoders.dbschema.sys.licensing.states.LicensedFloatingState
import com.wisecoders.dbschema.sys.licensing.states.LicensedState
import com.wisecoders.dbschema.sys.licensing.states.NoLicenseFloatingState
import com.wisecoders.dbschema.sys.licensing.states.TrialState
import java.io.File
import java.time.LocalDateTime
import java.util.Properties
import java.util.Timer
import javafx.application.Platform
import org.apache.logging.log4j.LogManager

/** Makes the license state changes that are due by the license clock. */
interface DueTransitionsHandler {
    fun handleDueTransitions()
}

/** The timer that runs [DueTransitionsTask] every minute until [stop]. */
class LicenseChecker(private val handler: DueTransitionsHandler) {
    private var timer: Timer? = null

    @Synchronized
    fun start() {
        stop()
        timer = Timer("license-checks", true).apply { schedule(DueTransitionsTask(handler), 0L, 60_000L) }
    }

    @Synchronized
    fun stop() {
        timer?.cancel()
        timer = null
    }

    @Synchronized
    fun isRunning(): Boolean = timer != null
}

/**
 * The license state, kept in license.properties (and the key in license.key) of the data folder and
 * read back at the next start. The first start is community-evaluable.
 */
class LicenseStore private constructor(private val folder: File) : DueTransitionsHandler {

    private val stateFile = File(folder, "license.properties")
    private val keyFile = File(folder, "license.key")

    var state: BaseLicenseState = load()
        set(value) {
            field = value
            save()
        }

    val checker = LicenseChecker(this)

    private val stateChecker = LicenseStateChecker(
        object : LicenseDataSource {
            override fun now() = LicenseManager.clock().now()
            override fun licenseDate() = LicenseManager.clock().licenseDate()
        },
        { null },
        { trial -> log.debug { "license check of a trial: $trial" } }
    )

    /** The program may start its work: a valid or evaluable state, or a community state the checker accepts. */
    val isLicenseActive: Boolean
        get() = state.isValid() || state is CommunityEvaluableState || stateChecker.isLicenseValid(state)

    init {
        checker.start()
    }

    private fun now(): LocalDateTime = DateDiff.toDateTime(LicenseManager.clock().now())

    private fun load(): BaseLicenseState {
        val p = Properties()
        if (stateFile.isFile) stateFile.reader().use { p.load(it) }
        return try {
            when (p.getProperty("state")) {
                // A stored end later than a trial started now could reach is refused.
                "TRIAL" -> TrialState(LocalDateTime.parse(p.getProperty("trial.end"))
                    .also { require(!it.isAfter(now().plusDays(TRIAL_DAYS))) { "trial end $it is past the trial's length" } })
                "COMMUNITY" -> CommunityState(LocalDateTime.parse(p.getProperty("community.start")))
                "LICENSED" -> licensedState(keyFile.readText())
                "FLOATING" -> NoLicenseFloatingState(p.getProperty("floating.server"))
                else -> CommunityEvaluableState()
            }
        } catch (e: Exception) {
            log.error(e) { "stored license state is unreadable or refused; using the free edition" }
            CommunityState(now())
        }
    }

    private fun licensedState(key: String): BaseLicenseState {
        val license = LicenseManager.getInstance().licenses.run { add(parse(key)) }
        return if (LicenseManager.getInstance().upgrades.isCompatible(license)) LicensedState(license.licenseId(), key)
        else ExpiredState(license.licenseId(), key)
    }

    private fun save() {
        val p = Properties()
        when (val s = state) {
            is CommunityEvaluableState -> p["state"] = "EVALUABLE"
            is CommunityState -> { p["state"] = "COMMUNITY"; p["community.start"] = s.startDate().toString() }
            is TrialState -> { p["state"] = "TRIAL"; p["trial.end"] = s.trialEnd.toString() }
            is LicensedState, is ExpiredState -> p["state"] = "LICENSED"
            is LicensedFloatingState -> { p["state"] = "FLOATING"; p["floating.server"] = s.server }
            is NoLicenseFloatingState -> { p["state"] = "FLOATING"; p["floating.server"] = s.server }
        }
        folder.mkdirs()
        stateFile.writer().use { p.store(it, null) }
    }

    /** Stores a license key; one that does not verify throws and leaves the stored key as it was. */
    fun storeKey(key: String) {
        val verified = licensedState(key)
        keyFile.writeText(key)
        state = verified
    }

    /** A trial of [TRIAL_DAYS] days from now by the license clock. */
    fun startTrial(): TrialState = TrialState(now().plusDays(TRIAL_DAYS)).also {
        state = it
        checker.start()
    }

    /** Forgets the key and the registration; the free edition from now on. */
    fun unregister() {
        keyFile.delete()
        AppSettings.registrationMethod().set(LicenseSource.NONE.name)
        AppSettings.account().clear()
        state = CommunityState(now())
    }

    /** An ended trial becomes the free edition. */
    override fun handleDueTransitions() {
        val s = state
        if (s is TrialState && !now().isBefore(s.trialEnd)) {
            state = CommunityState(now())
            try {
                Platform.runLater { LicensedSceneBase.refreshLicenseViews() }
            } catch (e: IllegalStateException) {
                log.debug(e) { "no JavaFX toolkit to refresh the license views" }
            }
        }
    }

    /** The notice an expired license, or a licensed one whose upgrades ended, calls for; null otherwise. */
    fun renewalNotice(): NoticeType? = when (val s = state) {
        is ExpiredState -> NoticeType.NO_RENEWAL_WHILE_UNLICENSED
        is LicensedState -> {
            val license = LicenseManager.getInstance().licenses.find(s.licenseId)
            if (now().isBefore(LicenseManager.getInstance().upgrades.expiry(license))) null else NoticeType.NO_RENEWAL_WHILE_LICENSED
        }
        else -> null
    }

    /** The page to upgrade a PRO license to ARCHITECT; null for any other state. */
    fun upgradeUrl(): String? {
        val license = currentLicense() ?: return null
        return if (license.type == LicenseType.PRO) ProductInfo.siteUrl() + "upgrade.html?license=" + license.licenseId() else null
    }

    companion object {
        const val TRIAL_DAYS = 14L

        private val log = Log(LogManager.getLogger(LicenseStore::class.java))
        private var instance: LicenseStore? = null

        /** The store of the current data folder. */
        @JvmStatic
        @Synchronized
        fun getInstance(): LicenseStore {
            val folder = DataFolder.home()
            instance?.takeIf { it.folder == folder }?.let { return it }
            instance?.checker?.stop()
            return LicenseStore(folder).also { instance = it }
        }

        /** The license of a licensed or expired state. */
        @JvmStatic
        fun currentLicense(): License? {
            val id = when (val s = getInstance().state) {
                is LicensedState -> s.licenseId
                is ExpiredState -> s.licenseId
                else -> return null
            }
            return LicenseManager.getInstance().licenses.find(id)
        }

        /** The current state in words. */
        @JvmStatic
        fun description(): String = getInstance().state.toString()
    }
}
