package unnamed

import java.io.File

/** The Java runtime the program runs on. */
object RuntimeInfo {
    /** Opens [folder] in the host's file manager. */
    fun openFolder(folder: File) {
        BrowserLauncher.hostServices?.showDocument(folder.toURI().toString())
    }
}
