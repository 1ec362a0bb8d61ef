package unnamed

/**
 * The product's web addresses, under the site that the preference "site.url" names.
 */
object ProductInfo {
    @JvmStatic
    fun getInstance(): ProductInfo = this

    fun siteUrl(): String = PreferenceStore.getInstance().get("site.url", "https://atlasbase.example/")

    fun productName(): String = "Atlasbase"

    fun documentationUrl(): String = siteUrl() + "documentation/"

    fun videoTourUrl(): String = siteUrl() + "video-tour.html"

    fun videoTutorialsUrl(): String = siteUrl() + "video-tutorials.html"

    fun supportEmail(): String = PreferenceStore.getInstance().get("support.email", "support@atlasbase.example")
}

/** The purchase pages, per product code. */
object ProductCode {
    @JvmStatic
    fun getInstance(): ProductCode = this

    fun purchaseUrl(): String = purchaseUrl("designer")

    fun purchaseUrl(code: String): String = ProductInfo.siteUrl() + "purchase.html?product=" + code
}

/** The customer area of the site. */
object CustomerPortalUrl {
    fun url(): String = ProductInfo.siteUrl() + "customer-area.html"
}
