package unnamed

import java.util.Locale

/**
 * The program's settings as the code reads them: the language and the statement split mode.
 */
class AppContext private constructor() {

    fun defaultLanguage(): String = Locale.getDefault().language

    fun currentLanguage(): String = PreferenceStore.getInstance().get(LANGUAGE, defaultLanguage())

    fun splitMode(): SplitMode =
        SplitMode.entries.firstOrNull { it.name == PreferenceStore.getInstance().get(SPLIT_MODE, "") } ?: SplitMode.LEXER

    companion object {
        const val LANGUAGE = "language"
        const val SPLIT_MODE = "splitMode"

        @JvmStatic
        val settings = AppContext()

        @JvmStatic
        fun getInstance(): AppContext = settings
    }
}
