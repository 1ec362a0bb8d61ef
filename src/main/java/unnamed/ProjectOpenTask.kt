/*
 * Parses the file with ProjectXml.read in call, posting the file name as its message and progress
 * from zero to the stream length once the read ends; succeeded opens the returned project, and a
 * failure shows the task's exception.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import java.io.File
import javafx.concurrent.Task
import javafx.scene.Scene

/** Reads a `.dbs` file in the background, then shows the project in a new project window. */
class ProjectOpenTask(private val scene: Scene, private val file: File) : Task<Project>() {
    private val rx = ActionRegistry(ProjectOpenTask::class, this)

    init {
        setOnFailed { rx.showError(scene, exception) }
    }

    override fun call(): Project {
        updateMessage(file.name)
        return SizedFileInputStream(file).use { input ->
            updateProgress(0, input.getLength())
            ProjectXml.read(input).also {
                // The XML holds no path, so the file is set here on the read project.
                it.file = file
                updateProgress(input.getLength(), input.getLength())
            }
        }
    }

    override fun succeeded() {
        Workspace.getFactory().open(value, scene.window)
    }
}
