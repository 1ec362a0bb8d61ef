/*
 * Every field is filled from PreferenceStore when the dialog is constructed, and createContentPane
 * only lays the fields out in two tabs. Apply writes each field back, then installs the proxy
 * selector and refreshes the windows so they read the new values. The proxy fields map preference
 * keys to inputs in insertion order, which must match PROXY_LABELS index by index.
 */
package unnamed

import java.util.Locale
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.ComboBox
import javafx.scene.control.PasswordField
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.layout.GridPane
import javafx.util.StringConverter

/** The pages of the settings dialog. */
enum class SettingsPage { SETTINGS, PROXY }

/**
 * The settings the program reads: the language, the statement split mode and the proxy. OK stores
 * them, installs the proxy and refreshes the project windows. The stored language is selected when
 * the dialog opens, [language] when none is stored.
 */
class SettingsDialog(scene: Scene, private val page: SettingsPage, private val language: String) : BaseDialog(scene.window) {

    private val prefs = PreferenceStore.getInstance()
    private val storedLanguage = prefs.get(AppContext.LANGUAGE, language)
    /**
     * Appending the stored code and removing duplicates keeps a stored code outside LANGUAGES
     * selectable. For example, stored "nl" gives the eight defaults plus "nl", while stored "de"
     * leaves the list unchanged.
     */
    private val languages = (LANGUAGES + storedLanguage).distinct()
    val languageBox = ComboBox<String>().apply {
        items.setAll(languages)
        value = storedLanguage
        converter = object : StringConverter<String>() {
            // Names each language in its own language, e.g. "de" shows as "Deutsch".
            override fun toString(code: String?) = code?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.forLanguageTag(it)) }
            // Maps a shown name back to its code by comparing it with each code's display text.
            override fun fromString(text: String?) = languages.firstOrNull { toString(it) == text }
        }
    }
    val splitModeBox = ComboBox<SplitMode>().apply {
        items.setAll(*SplitMode.entries.toTypedArray())
        value = AppContext.settings.splitMode()
        converter = object : StringConverter<SplitMode>() {
            override fun toString(mode: SplitMode?) = mode?.let { rx.text("splitMode.${it.name}.text") }
            override fun fromString(text: String?) = SplitMode.entries.firstOrNull { toString(it) == text }
        }
    }
    val proxyTypeBox = ComboBox<ProxySettings.Type>().apply { items.setAll(*ProxySettings.Type.entries.toTypedArray()); value = ProxySettings.type() }
    /**
     * A linked map keeps insertion order, so the field rows follow these keys and line up with
     * PROXY_LABELS by position.
     */
    val proxyFields = linkedMapOf(
        ProxySettings.HOST to rx.textField("proxyHost"),
        ProxySettings.PORT to rx.textField("proxyPort"),
        ProxySettings.USER to rx.textField("proxyUser"),
        ProxySettings.PASSWORD to PasswordField(),
        ProxySettings.NO_PROXY to rx.textField("proxyNoProxy"),
    ).onEach { (key, field) -> field.text = prefs.get(key, "") }

    override fun createContentPane(): Node {
        val general = GridPane().configure().columns(PREFERRED, FILL).withPadding(16.0)
            .place(rx.label("languageLabel"), "0,0,l,c").place(languageBox, "1,0,f,c")
            .place(rx.label("splitModeLabel"), "0,1,l,c").place(splitModeBox, "1,1,f,c")
        val proxy = GridPane().configure().columns(PREFERRED, FILL).withPadding(16.0)
            .place(rx.label("proxyTypeLabel"), "0,0,l,c").place(proxyTypeBox, "1,0,f,c")
        // Row 0 holds the proxy type, so field i goes on row i + 1 beside label i.
        proxyFields.values.forEachIndexed { i, field ->
            proxy.place(rx.label(PROXY_LABELS[i]), "0,${i + 1},l,c").place(field, "1,${i + 1},f,c")
        }
        val tabs = TabPane(Tab(rx.text("settingsTab.text"), general), Tab(rx.text("proxyTab.text"), proxy))
        tabs.tabClosingPolicy = TabPane.TabClosingPolicy.UNAVAILABLE
        // The page's ordinal picks the tab, so SettingsPage must list its entries in tab order:
        // SETTINGS first, then PROXY.
        tabs.selectionModel.select(page.ordinal)
        return tabs
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        // Each set rewrites the whole properties file, so apply saves it once per stored key.
        prefs.set(AppContext.LANGUAGE, languageBox.value ?: language)
        prefs.set(AppContext.SPLIT_MODE, splitModeBox.value.name)
        prefs.set(ProxySettings.TYPE, proxyTypeBox.value.name)
        // A blank field removes its key, so getters fall back to their defaults, and other fields
        // are stored trimmed. A port that is not a number is still stored and later reads as 0.
        proxyFields.forEach { (key, field) -> if (field.text.isNullOrBlank()) prefs.remove(key) else prefs.set(key, field.text.trim()) }
        // Must follow the writes: install reads the type at once and builds the selector from the
        // stored values on first use.
        ProxySettings.install()
        AppLifecycle.refreshDesigners()
        return DialogResult.CLOSE
    }

    companion object {
        private val LANGUAGES = listOf("en", "de", "fr", "es", "it", "pt", "ja", "zh")
        private val PROXY_LABELS = listOf("proxyHostLabel", "proxyPortLabel", "proxyUserLabel", "proxyPasswordLabel", "proxyNoProxyLabel")
    }
}
