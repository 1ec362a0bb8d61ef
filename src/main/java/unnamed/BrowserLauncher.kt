package unnamed

import javafx.application.HostServices
import javafx.scene.Scene

/** Opens web pages in the system browser. */
object BrowserLauncher {
    /** Set at start by the application; without it nothing opens. */
    var hostServices: HostServices? = null

    @JvmStatic
    fun getInstance(): BrowserLauncher = this

    fun openUrl(scene: Scene?, url: String?) {
        if (url.isNullOrBlank()) return
        hostServices?.showDocument(url)
    }

    /** A page of the documentation. */
    fun openPage(scene: Scene?, page: String) = openUrl(scene, ProductInfo.getInstance().documentationUrl() + page)

    fun openVideoTour(scene: Scene?) = openUrl(scene, ProductInfo.getInstance().videoTourUrl())

    fun openVideoTutorials(scene: Scene?) = openUrl(scene, ProductInfo.getInstance().videoTutorialsUrl())
}
