package unnamed

import java.io.File
import javafx.application.Application
import javafx.application.Platform
import javafx.stage.Stage

/** The program: opens the main window, then the files named on the command line. */
class DesignerApp : Application() {
    override fun start(stage: Stage) {
        BrowserLauncher.hostServices = hostServices
        ProxySettings.install()
        val scene = MainScene(stage)
        Theme.apply(scene)
        stage.scene = scene
        stage.show()
        StartupGate.notifyRunningInstance()
        val files = (parameters?.raw ?: emptyList()).map { File(it) }
        if (files.isNotEmpty()) Thread {
            StartupGate.waitForStartup()
            Platform.runLater { files.forEach { scene.runTask(scene.startScreen.createOpenTask(it)) } }
        }.apply { isDaemon = true }.start()
    }
}

fun main(args: Array<String>) {
    // The UI scale is read by the toolkit when it starts.
    Theme.applyUiScale()
    Application.launch(DesignerApp::class.java, *args)
}
