package unnamed

import java.io.File
import javafx.concurrent.Task

/** Opens a file named on the command line through the start window's [LicensedSceneBase.openFile]. */
class FileOpenTask(private val file: File?, private val owner: LicensedSceneBase) : Task<Unit>() {
    override fun call() {
        file?.let { owner.openFile(it) }
    }
}
