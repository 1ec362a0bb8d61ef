package unnamed

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Properties
import javafx.application.Platform
import javafx.concurrent.Task
import javafx.concurrent.WorkerStateEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBase
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.Dialog
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.RadioButton
import javafx.scene.control.Separator
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TextInputDialog
import javafx.scene.control.Toggle
import javafx.scene.layout.Region
import kotlin.reflect.KClass
import org.apache.logging.log4j.LogManager

/** Marks a method of a registry's owner as an action; its label is the text `<name>.text`. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ActionBinding(
    /** Enabled while this flag is true. */
    val flag: String = "",
    /** Checked while this flag is true. */
    val selectedFlag: String = "",
    /** Enabled while this flag is false. */
    val unlessFlag: String = "",
    /** Shown while this flag is true. */
    val visibleFlag: String = "",
)

typealias Action = ActionBinding

/** Marks an action that is also offered under another entry point (start panel and menu). */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ActionAlias

/**
 * Texts and actions of one owner: reads `<Owner>.properties` beside the owner's class (its
 * superclasses' files first), makes controls for the owner's [ActionBinding] methods, enables and
 * checks them from registered flags, shows messages and runs tasks.
 */
class ActionRegistry(private val ownerClass: KClass<*>, private val owner: Any) {

    private val texts = loadTexts(ownerClass.java)
    private val flags = LinkedHashMap<String, () -> Boolean>()
    private val bound = ArrayList<Pair<Any, ActionBinding?>>()
    private var section: String? = null
    private var runningTasks = 0

    // ---- texts

    /** Texts under `<section>.<key>` take the place of `<key>` from now on. */
    fun section(name: String) {
        section = name
    }

    fun textOrNull(key: String): String? =
        section?.let { texts.getProperty("$it.$key") } ?: texts.getProperty(key)

    /** The text of [key] with `{0}`, `{1}`… replaced by [args]; a missing key gives the key itself. */
    fun text(key: String, vararg args: Any?): String {
        val text = textOrNull(key) ?: run {
            log.debug { "missing text [$key] of ${ownerClass.simpleName}" }
            key
        }
        return args.foldIndexed(text) { i, acc, arg -> acc.replace("{$i}", arg?.toString() ?: "") }
    }

    fun menuText(key: String): String = text(key)

    private fun actionText(name: String, vararg args: Any?): String = text("$name.text", *args)

    /** A message argument is a key of this bundle (`<key>.text`) or the text itself. */
    private fun messageText(keyOrText: String, args: Array<out Any?>): String =
        if (textOrNull("$keyOrText.text") != null) actionText(keyOrText, *args) else text(keyOrText, *args)

    // ---- flags

    fun flag(name: String, value: () -> Boolean) {
        flags[name] = value
    }

    fun registerFlag(name: String, value: () -> Boolean) = flag(name, value)

    fun onFlag(name: String, value: () -> Boolean) = flag(name, value)

    fun isFlagSet(name: String): Boolean = flags[name]?.invoke() ?: false

    /** Enables, checks and shows every bound control as its flags say. */
    fun refresh() {
        for ((control, binding) in bound) {
            if (binding == null) continue
            val enabled = (binding.flag.isEmpty() || isFlagSet(binding.flag)) &&
                    (binding.unlessFlag.isEmpty() || !isFlagSet(binding.unlessFlag))
            when (control) {
                // a control whose disable state its owner bound keeps that binding
                is Node -> if (!control.disableProperty().isBound) control.isDisable = !enabled
                is MenuItem -> control.isDisable = !enabled
            }
            if (binding.selectedFlag.isNotEmpty()) {
                val selected = isFlagSet(binding.selectedFlag)
                when (control) {
                    is CheckMenuItem -> control.isSelected = selected
                    is Toggle -> control.isSelected = selected
                    is CheckBox -> control.isSelected = selected
                }
            }
            if (binding.visibleFlag.isNotEmpty()) {
                val visible = isFlagSet(binding.visibleFlag)
                when (control) {
                    is Node -> { control.isVisible = visible; control.isManaged = visible }
                    is MenuItem -> control.isVisible = visible
                }
            }
        }
    }

    fun refreshButtons() = refresh()

    // ---- actions

    private fun method(name: String): Method? =
        owner.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }

    fun binding(name: String): ActionBinding? = method(name)?.getAnnotation(ActionBinding::class.java)

    /** Runs the action [name]; a returned task is run in the background. */
    fun invoke(name: String) {
        val method = method(name) ?: throw IllegalArgumentException("no action [$name] in ${owner.javaClass.simpleName}")
        try {
            runTask(method.invoke(owner))
        } catch (e: InvocationTargetException) {
            showError(null, e.targetException)
        }
        refresh()
    }

    /** Binds [control] to the flags of the action [name] and returns it. */
    fun <T : Any> bind(control: T, name: String): T {
        bound.add(control to binding(name))
        refresh()
        return control
    }

    private fun <T : ButtonBase> actionControl(control: T, name: String): T {
        control.id = name
        control.onAction = EventHandler { invoke(name) }
        textOrNull("$name.tooltip")?.let { control.tooltip = javafx.scene.control.Tooltip(it) }
        return bind(control, name)
    }

    fun button(name: String): Button = actionControl(Button(actionText(name)), name)

    fun createButton(name: String): Button = button(name)

    fun buttons(vararg names: String): List<Button> = names.map { button(it) }

    /** A link for the action [name]. */
    fun createNode(name: String): Hyperlink = actionControl(Hyperlink(actionText(name)), name)

    /** A menu item for the action [name]; an action with a selected flag gets a check item. */
    fun menuItem(name: String): MenuItem {
        if (name == "separator") return SeparatorMenuItem()
        val item = if (binding(name)?.selectedFlag.isNullOrEmpty()) MenuItem(actionText(name)) else CheckMenuItem(actionText(name))
        item.id = name
        item.onAction = EventHandler { invoke(name) }
        return bind(item, name)
    }

    fun menuItems(vararg names: String): List<MenuItem> = names.map { menuItem(it) }

    fun checkBox(name: String, selected: Boolean): CheckBox = CheckBox(actionText(name)).apply { id = name; isSelected = selected }

    fun radioButton(name: String, selected: Boolean): RadioButton =
        RadioButton(actionText(name)).apply { id = name; isSelected = selected }

    fun optionRadioButton(name: String): RadioButton = radioButton(name, false)

    fun label(name: String): Label = Label(actionText(name)).apply { id = name }

    fun textField(name: String): TextField =
        TextField().apply { id = name; textOrNull("$name.promptText")?.let { promptText = it } }

    fun textArea(name: String): TextArea =
        TextArea().apply { id = name; textOrNull("$name.promptText")?.let { promptText = it } }

    fun separator(name: String): Separator = Separator().apply { id = name }

    /** The picture named [name]: a blank placeholder icon. */
    fun graphic(name: String): Node = Icon(name).createNode()

    // ---- messages

    private fun alert(type: Alert.AlertType, scene: Scene?, text: String): Alert =
        Alert(type, text).apply {
            scene?.window?.let { initOwner(it) }
            title = textOrNull("dialog.title.text") ?: ""
            headerText = null
        }

    /** Shows a message without waiting for it to be closed. */
    fun showMessage(scene: Scene?, keyOrText: String, vararg args: Any?) {
        alert(Alert.AlertType.INFORMATION, scene, messageText(keyOrText, args)).show()
    }

    fun showInfo(scene: Scene?, keyOrText: String, vararg args: Any?) = showMessage(scene, keyOrText, *args)

    fun showNotice(scene: Scene?, keyOrText: String, vararg args: Any?) = showMessage(scene, keyOrText, *args)

    fun showError(scene: Scene?, keyOrText: String, vararg args: Any?) {
        alert(Alert.AlertType.ERROR, scene, messageText(keyOrText, args)).show()
    }

    /** Shows the message of [e] without waiting; the caller may act once it is closed. */
    fun showError(scene: Scene?, e: Throwable?): Alert {
        log.error(e) { "action of ${ownerClass.simpleName} failed" }
        return alert(Alert.AlertType.ERROR, scene, e?.message ?: e?.toString() ?: "").apply { show() }
    }

    /** Asks the question `<key>.text`; true when it is answered with OK. */
    fun confirm(scene: Scene?, key: String, vararg args: Any?): Boolean =
        alert(Alert.AlertType.CONFIRMATION, scene, messageText(key, args)).showAndWait()
            .filter { it == ButtonType.OK }.isPresent

    /** Asks for a text with the prompt `<key>.text`; null when cancelled. */
    fun input(scene: Scene?, key: String, default: String? = null): String? =
        TextInputDialog(default ?: "").apply {
            scene?.window?.let { initOwner(it) }
            setTexts(this, key)
            contentText = messageText(key, emptyArray())
        }.showAndWait().orElse(null)

    /** Gives [dialog] the title and header `<key>.title` and `<key>.header`. */
    fun setTexts(dialog: Dialog<*>, key: String) {
        textOrNull("$key.title")?.let { dialog.title = it }
        dialog.headerText = textOrNull("$key.header")
    }

    // ---- tasks

    fun isBusy(): Boolean = runningTasks > 0

    /** Runs a [Task] on a background thread (its failure is shown), or a [Runnable] here; null does nothing. */
    fun runTask(task: Any?) {
        when (task) {
            is Task<*> -> {
                runningTasks++
                val done = EventHandler<WorkerStateEvent> { runningTasks--; refresh() }
                task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, done)
                task.addEventHandler(WorkerStateEvent.WORKER_STATE_CANCELLED, done)
                task.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, done)
                if (task.onFailed == null) task.setOnFailed { showError(null, task.exception) }
                Thread(task, "task-${ownerClass.simpleName}").apply { isDaemon = true }.start()
            }
            is Runnable -> if (Platform.isFxApplicationThread()) task.run() else Platform.runLater(task)
        }
    }

    companion object {
        private val log = Log(LogManager.getLogger(ActionRegistry::class.java))

        /** An empty graphic that keeps menu texts aligned. */
        @JvmStatic
        fun blankGraphic(): Node = Region().apply { minWidth = 16.0; minHeight = 16.0 }

        private fun loadTexts(type: Class<*>): Properties {
            val chain = generateSequence(type) { it.superclass }.toList().asReversed()
            val properties = Properties()
            for (c in chain) {
                c.getResourceAsStream(c.simpleName + ".properties")?.use { input ->
                    properties.load(input.reader(Charsets.UTF_8))
                }
            }
            return properties
        }
    }
}

typealias StringBundle = ActionRegistry
typealias MessageBundle = ActionRegistry
typealias ControlBinder = ActionRegistry
