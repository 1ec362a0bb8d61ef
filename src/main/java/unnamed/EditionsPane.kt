/*
 * A tabbed licensing page that compares editions and lets the user start a trial or open the
 * purchase page. The constructor chooses a message section from the license state, computes the
 * remaining trial days, and then builds a scrollable page: a header, an intro, three plan cards
 * and a row of proof cards. Methods tagged with ActionBinding are the targets of the buttons that
 * messages.button creates. The state and daysLeft are fixed at construction, so a change of
 * license state needs a new pane.
 */
package unnamed

import com.wisecoders.dbschema.sys.licensing.states.BaseLicenseState
import com.wisecoders.dbschema.sys.licensing.states.CommunityEvaluableState
import com.wisecoders.dbschema.sys.licensing.states.CommunityState
import com.wisecoders.dbschema.sys.licensing.states.TrialState
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.apache.logging.log4j.LogManager

class EditionsPane(private val state: BaseLicenseState) : StackPane(), LicenseTab {

    private val messages = MessageBundle(EditionsPane::class, this)

    /**
     * Property initializers and init blocks run in declaration order. The section is therefore
     * selected before title and the other texts are looked up. Any state other than the three
     * listed is logged and shown with the community section.
     */
    init {
        messages.section(
            when (state) {
                is TrialState -> "trial"
                is CommunityState -> "community"
                is CommunityEvaluableState -> "evaluable"
                else -> {
                    log.error { "got state=[${this.state.javaClass}]; displaying ${this.state} instead; this points to a bug in the code" }
                    "community"
                }
            }
        )
    }

    /**
     * This must be declared above the layout init block. If it came later, buildTitle would read
     * the Long default of 0 during construction and always show the red, today-style badge.
     */
    private val daysLeft: Long = computeDaysLeft()

    override val title: String = messages.text("tabTitle.text")
    override val tabAlignment = "Center"
    override val position = TabPosition.TOP

    override val node = this
    val isWide = true
    override var isSelected = false

    /**
     * The header stays outside the ScrollPane, so only the intro, plans and proof bar scroll. The
     * page is capped at 1460 and centered, so wide windows get side margins instead of stretched
     * cards.
     */
    init {
        styleClass.addAll("welcome", "purchase")

        val page = (VBox() spaced 24.0 pad 40.0 align Pos.TOP_LEFT).content(buildIntro(), buildPlanCards(), buildProofBar())
        page.maxWidth = 1460.0

        val centered = VBox(page)
        centered.alignment = Pos.TOP_CENTER

        val scroll = ScrollPane(centered)
        scroll.isFitToWidth = true
        scroll.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        scroll.styleClass.add("wallpaper")
        VBox.setVgrow(scroll, Priority.ALWAYS)

        children.add(VBox(buildHeader(), scroll))
    }

    override fun createNodeForLicense(): Node = TabGraphics.tabIcon().create()

    /**
     * Header with the edition title and the logo
     */
    private fun buildHeader(): Node {
        val header = (HBox() spaced 15.0).padding(25.0, 15.0, 25.0, 15.0).styleClasses("header") align Pos.CENTER
        return header.content(buildTitle(), LogoView(), messages.graphic("dbschemaLogo"))
    }

    /**
     * A non-trial state shows only the edition name. For a trial with more than 5 days left, the
     * badge is joined into one plain label. For 5 days or fewer, the badge is a separate red
     * label. For example, daysLeft = 3 gives "Architect Trial -" followed by a red label holding
     * the badgeDays text with "3".
     */
    private fun buildTitle(): Node {
        val headerTitle = when (state) {
            is TrialState -> "Architect Trial"
            is CommunityState, is CommunityEvaluableState -> "Free Edition"
            else -> {
                log.error { "got state=[${state.javaClass}]; displaying $state instead; this points to a bug in the code" }
                "Free Edition"
            }
        }

        if (state !is TrialState) return Label(headerTitle).styled("h1", "font-4xl")

        if (daysLeft > 5) {
            return Label("$headerTitle - ${getBadgeText()}").styled("h1", "font-4xl")
        }

        val textStart = Label("$headerTitle -").styled("h1", "font-4xl")
        val textEnd = Label(getBadgeText()).styled("h1", "font-4xl").also { it.style = "-fx-text-fill: #d9534f;" }

        return (HBox() spaced 8.0 align Pos.CENTER_LEFT).content(textStart, textEnd)
    }

    /**
     * Values 0 and 1 get their own wording, and every other count is passed as the argument of
     * badgeDays.text. An expired trial is clamped to 0 earlier, so it reads like the today badge.
     */
    private fun getBadgeText(): String {
        return when (daysLeft) {
            0L -> messages.text("badgeToday.text")
            1L -> messages.text("badgeTomorrow.text")
            else -> messages.text("badgeDays.text", daysLeft.toString())
        }
    }

    private fun buildIntro(): VBox {
        val headline = Label(messages.text("header.title.text")).styled("font-3xl", "font-bold")
        val supporting = Label(messages.text("header.description.text")).styled("font-large", "text-muted", "line-height-large")
        supporting.isWrapText = true
        supporting.maxWidth = 640.0

        return (VBox() spaced 10.0).content(headline, supporting)
    }

    private fun buildPlanCards(): GridPane {
        // The community card gets a button only while a trial can still be started; a null action
        // leaves it without one.
        val trialAction = if (state is CommunityEvaluableState) "startTrial" else null
        // Each pair holds a flag and a message key. The flag selects the included or excluded icon
        // and the gray text, and ".text" is appended to the key when the row is built.
        val plans = listOf(
            PlanSpec(
                prefix = "community",
                featured = false,
                action = trialAction,
                features = listOf(
                    true to "community.feature1",
                    true to "community.feature2",
                    false to "community.feature3",
                    false to "community.feature4",
                    false to "community.feature5",
                    false to "community.feature6",
                    false to "community.feature7"
                )
            ),
            PlanSpec(
                prefix = "pro",
                featured = true,
                action = "purchase",
                features = listOf(
                    true to "pro.feature1",
                    true to "pro.feature2",
                    true to "pro.feature3",
                    true to "pro.feature4",
                    true to "pro.feature5"
                )
            ),
            PlanSpec(
                prefix = "architect",
                featured = false,
                action = "purchase",
                features = listOf(
                    true to "architect.feature1",
                    true to "architect.feature2",
                    true to "architect.feature3",
                    true to "architect.feature4",
                    true to "architect.feature5"
                )
            )
        )

        // The percentages add up to 100, giving the three cards equal columns, with the last one
        // taking the rounding remainder.
        return GridPane().gaps(20.0).columnWidths("33.33%, 33.33%, 33.34%").cells(buildPlanCard(plans[0]), buildPlanCard(plans[1]), buildPlanCard(plans[2]))
    }

    private fun buildPlanCard(plan: PlanSpec): VBox {
        val card = (VBox() spaced 10.0 pad 28.0).styleClasses("pane")
        card.maxWidth = Double.MAX_VALUE
        card.children.add(Label(messages.text("${plan.prefix}.intro.text")).styled("font-large", "text-muted"))
        card.children.add(HBox() spaced 8.0 align Pos.BOTTOM_LEFT add Label(messages.text("${plan.prefix}.name.text")).styled("h1", "font-5xl"))
        // The anchor line is added even when the key has no text, and it keeps a 20 px minimum
        // height. This keeps the blank row from collapsing, so the card layout holds whether or
        // not an anchor text exists.
        card.children.add(
            Label(
                messages.textOrNull("${plan.prefix}.anchor.text") ?: ""
            ).styled("font-sm", "text-blue").also { it.isWrapText = true; it.minHeight = 20.0 }
        )
        val feature = (VBox() spaced 7.0).padding(14.0, 0.0, 14.0, 0.0)
        plan.features.forEach { (included, key) -> feature.children.add(buildFeatureRow(included, messages.text("$key.text"))) }
        card.children.add(feature)
        card.children.add(Divider())

        // A plan with no action gets no button. The action name serves both as the message key for
        // the button and as the name of the bound method, startTrial or purchase. Only the
        // featured plan's button gets the "main" style class.
        plan.action?.let { action ->
            val button = messages.button(action)
            button.maxWidth = Double.MAX_VALUE
            if (plan.featured) button.styleClass.add("main")
            card.children.add(button)
        }

        return card
    }

    private fun buildFeatureRow(included: Boolean, text: String): HBox {
        val icon = if (included) IconRegistry.includedIcon().create(IconRegistry.positiveStyle(), IconRegistry.iconStyle()) else IconRegistry.excludedIcon().create(IconRegistry.negativeStyle(), IconRegistry.iconStyle())
        val label = Label(text)
        label.isWrapText = true
        label.maxWidth = Double.MAX_VALUE
        if (!included) label.styled("text-gray")
        HBox.setHgrow(label, Priority.ALWAYS)
        return (HBox() spaced 10.0 align Pos.TOP_LEFT).content(icon, label)
    }

    private fun buildProofBar(): HBox {
        // Each name builds two keys, proof.<name>.number.text and proof.<name>.label.text, for one
        // card. Every card grows equally to fill the row.
        val proofFiles = listOf("databases", "users", "guarantee", "iso")

        return (HBox() spaced 16.0).addAll(proofFiles.map { file ->
            val card = (VBox() spaced 4.0).padding(22.0, 24.0, 22.0, 24.0).styleClasses("pane")
            card.maxWidth = Double.MAX_VALUE
            HBox.setHgrow(card, Priority.ALWAYS)
            val number = Label(messages.text("proof.$file.number.text")).styled("font-4xl", "font-bold", "text-blue")

            val label = Label(messages.text("proof.$file.label.text")).styled("font-sm", "text-muted")
            label.isWrapText = true
            card.children.addAll(number, label)

            card
        })
    }

    // Days left in the trial, never negative; 0 for any other state
    private fun computeDaysLeft(): Long {
        // For example, an end date two days in the past gives -2 days, which is raised to 0.
        return when (state) {
            is TrialState -> DateDiff.daysBetween(DateDiff.toDate(LicenseManager.clock().now()), state.endDate()).coerceAtLeast(0L)
            else -> 0L
        }
    }

    @ActionBinding
    fun startTrial() {
        // The trial is activated before the notice is shown and the tabs are refreshed, so the
        // refreshed tabs see the new license state. When the scene is not a Workspace, the notice
        // still appears but the tabs are not refreshed.
        LicensedSceneBase.activateTrial()
        messages.showNotice(scene, "licensingProTrialActivated")
        (scene as? Workspace)?.refreshTabs()
    }

    @ActionBinding
    fun purchase() = BrowserLauncher.openUrl(scene, messages.text("purchase.url"))

    private companion object {
        // Removing "$Companion" makes log entries appear under the outer class name rather than
        // its companion.
        private val log = ErrorLogger(LogManager.getLogger(EditionsPane.Companion::class.java.name.replace("\$Companion", "")))
    }

}
